/*
 * Fills a navigation rail column with one NavigationRailItem per destination. It selects the item
 * whose route equals selectedRoute, passes clicks to onItemSelected and takes test tags from the
 * same navTestTag as the bottom bar.
 */
package app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class NavigationRailContent(
    private val items: List<PritaBexNavigationDestination>,
    private val selectedRoute: String,
    private val onItemSelected: (PritaBexNavigationDestination) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // weight needs ColumnScope as its receiver, hence the with block; equal weight-1 spacers
        // above and below split the leftover height so the items sit vertically centered.
        with(scope) {
            Spacer(Modifier.weight(1f))
        }
        items.forEach { destination ->
            NavigationRailItem(
                selected = selectedRoute == destination.route,
                onClick = { onItemSelected(destination) },
                icon = {
                    Icon(
                        imageVector = destination.icon,
                        contentDescription = destination.contentDescription
                    )
                },
                label = { Text(destination.label) },
                modifier = Modifier.testTag(navTestTag(destination.route))
            )
        }
        // This weight matches the top spacer's; a different weight would shift the items off
        // center.
        with(scope) {
            Spacer(Modifier.weight(1f))
        }
    }
}
