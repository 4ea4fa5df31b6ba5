/*
 * Describes one navigation target with its route, visible label, icon and accessibility text.
 */
package app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class PritaBexNavigationDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val contentDescription: String
)
