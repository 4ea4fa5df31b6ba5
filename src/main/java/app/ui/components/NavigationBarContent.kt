/*
 * Emits one NavigationBarItem per destination into a RowScope supplied by the caller. It marks the
 * item whose route equals selectedRoute and reports clicks through onItemSelected. navTestTag
 * derives each item's test tag from its route.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class NavigationBarContent(
    private val items: List<PritaBexNavigationDestination>,
    private val selectedRoute: String,
    private val onItemSelected: (PritaBexNavigationDestination) -> Unit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Routes are compared by string equality, so two destinations sharing a route would both
        // show as selected.
        items.forEach { destination ->
            scope.NavigationBarItem(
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
    }
}

/**
 * Each tag is "nav_" plus the route: "devices" gives "nav_devices", and an unlisted route such as
 * "help" gives "nav_help".
 */
internal fun navTestTag(route: String): String = when (route) {
    "clipboard" -> "nav_clipboard"
    "devices" -> "nav_devices"
    "remote" -> "nav_remote"
    "files" -> "nav_files"
    "settings" -> "nav_settings"
    else -> "nav_$route"
}
