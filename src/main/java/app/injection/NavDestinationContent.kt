package app.injection

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import app.clipboard.ClipboardScreen
import app.settings.SettingsScreen
import app.transfer.MobileNotificationRoute
import app.ui.remotefiles.RemoteFilesScreen
import layout.LayoutSpec
import androidx.navigation.NavBackStackEntry

// Content of a navigation destination, chosen by screenIndex.
class NavDestinationContent(
    val target: Any?,
    val screenIndex: Int,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // target's type must match screenIndex: MobileNotificationRoute for 0, LayoutSpec for 1,
        // and a () -> Unit otherwise. A mismatch throws ClassCastException.
        when (screenIndex) {
            0 -> ClipboardScreen(null, null, target as MobileNotificationRoute?)
            1 -> RemoteFilesScreen(layout = target as LayoutSpec)
            else -> SettingsScreen(target as () -> Unit)
        }
    }
}
