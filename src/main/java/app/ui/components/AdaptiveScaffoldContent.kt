/*
 * Renders the bottom navigation area of an adaptive scaffold. When the layout spec selects
 * bottom-bar navigation, it places a NavigationBar inside a hinge-aware pane and fills it with
 * NavigationBarContent items. For any other navigation mode it emits nothing.
 */
package app.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import layout.LayoutSpec
import layout.NavigationLayout

/**
 * Shows the bottom navigation bar only when the layout uses [NavigationLayout.BottomBar].
 */
class AdaptiveScaffoldContent(
    private val layoutInfo: LayoutSpec,
    private val topInsets: WindowInsets,
    private val bottomInsets: WindowInsets,
    private val items: List<PritaBexNavigationDestination>,
    private val selectedRoute: String,
    private val onNavigate: (PritaBexNavigationDestination) -> Unit
) {
    @Composable
    operator fun invoke() {
        if (layoutInfo.navigationMode == NavigationLayout.BottomBar) {
            PritaBexHingeAwarePane(
                hinge = layoutInfo.hinge,
                modifier = Modifier.fillMaxWidth(),
                useTrailingPane = true
            ) {
                // bottomInsets go to the bar so it pads itself clear of the system bars at the
                // bottom edge.
                NavigationBar(windowInsets = bottomInsets) {
                    // A new NavigationBarContent is built on each composition and invoked with
                    // this RowScope, so its items lay out in the bar's row.
                    NavigationBarContent(
                        items = items,
                        selectedRoute = selectedRoute,
                        onItemSelected = onNavigate
                    )(this)
                }
            }
        }
    }
}
