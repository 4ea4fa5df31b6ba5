package app.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import layout.LayoutSpec

class AdaptiveScaffoldContent3(
    private val scaffoldState: LayoutSpec,
    private val onSettingsClick: () -> Unit,
    private val insets: WindowInsets,
) : @Composable () -> Unit {
    /**
     * The layout's hinge goes to the pane so the top bar can be placed around it. The insets and
     * settings callback go to PritaBexTopBar.
     */
    @Composable
    override fun invoke() {
        val hinge = scaffoldState.hinge
        val fillMaxWidth = Modifier.fillMaxWidth()
        PritaBexHingeAwarePane(
            hinge = hinge,
            modifier = fillMaxWidth,
            content = {
                PritaBexTopBar(
                    insets,
                    onSettingsClick,
                )
            },
        )
    }
}
