package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import layout.LayoutSpec

/**
 * Constrains content to [LayoutSpec.contentMaxWidthDp], aligned to the top center.
 */
class PaddedBoxContent(
    private val layoutInfo: LayoutSpec,
    private val content: @Composable (PaddingValues) -> Unit
) {
    @Composable
    operator fun invoke() {
        // wrapContentWidth centers the capped width inside the full width: with a 600 dp max in a 900 dp window,
        // content is 600 dp wide and centered.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = layoutInfo.contentMaxWidthDp.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Content always receives zero padding; no insets are applied at this level.
            content(PaddingValues())
        }
    }
}
