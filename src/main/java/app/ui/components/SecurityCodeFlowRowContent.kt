/*
 * Renders each code part, in list order, as a separate bold monospace Text with softWrap off, so
 * the FlowRow receiving this content breaks lines only between parts, and an empty list draws
 * nothing.
 */
package app.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

class SecurityCodeFlowRowContent(
    private val codeParts: List<String>,
    private val textStyle: TextStyle,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        codeParts.forEachIndexed { index, part ->
            Text(
                text = part,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                style = textStyle,
            )
        }
    }
}
