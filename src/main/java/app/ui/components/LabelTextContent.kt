/*
 * Draws a navigation destination's label as one small, unwrapped line that is ellipsized when too
 * long. Above 1x its font size is divided by the system font scale: with fontScale 1.5 and a 12sp
 * base, the size becomes 8sp, which renders like 12sp.
 */
package app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow

class LabelTextContent(
    private val labelHolder: PritaBexNavigationDestination,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val base = MaterialTheme.typography.labelSmall
        val fontScale = LocalDensity.current.fontScale
        // Undo font scaling above 1x so the label keeps its base size.
        val inverseScale = if (fontScale <= 1f) 1f else 1f / fontScale
        // Multiplying by 0 sets letter spacing to zero.
        Text(
            text = labelHolder.label,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style =
                base.copy(
                    fontSize = base.fontSize * inverseScale,
                    letterSpacing = base.letterSpacing * 0f,
                ),
        )
    }
}
