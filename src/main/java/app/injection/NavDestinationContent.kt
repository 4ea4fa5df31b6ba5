/*
 * Picks one of three screens by screenIndex and casts target to the type that screen needs. The
 * untyped four-argument invoke casts its first two arguments to the scope and back stack entry,
 * then wraps the typed call in a composable lambda. It runs that lambda with the composer it was
 * passed. A target whose type does not match the index fails its cast.
 */
package app.injection

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
) : (Any?, Any?, Any?, Any?) -> Any? {
    /** Called as a navigation destination's composable lambda: scope, back stack entry, composer, change flags. */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val content: @Composable () -> Unit = { this(p1 as AnimatedContentScope, p2 as NavBackStackEntry) }
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(p3 as Composer, 0)
        return Unit
    }

    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Index 0 shows the clipboard screen with target as a nullable route. Index 1 shows remote
        // files with target as the layout spec. Any other index shows settings with target as a
        // callback.
        when (screenIndex) {
            0 -> ClipboardScreen(null, null, target as MobileNotificationRoute?)
            1 -> RemoteFilesScreen(layout = target as LayoutSpec)
            else -> SettingsScreen(target as () -> Unit)
        }
    }
}
