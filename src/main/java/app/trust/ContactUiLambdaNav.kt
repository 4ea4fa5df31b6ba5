// The first commit's registration of the main routes, moved out of ContactUiLambda.kt; MainNavHost runs it.
package app.trust

import androidx.compose.runtime.internal.composableLambdaInstance
import app.injection.ClipboardNavItem
import app.injection.ComposableLambdaSingletons
import app.injection.ContactsNavItem
import app.injection.DevicesNavItem
import app.injection.FilesNavItem
import app.injection.NavDestinationContent
import app.injection.RemoteNavItem
import app.injection.SettingsNavItem
import app.transfer.MobileNotificationRoute
import layout.LayoutSpec
import androidx.navigation.NavGraphBuilder
import app.ui.files.AppUtils
import app.ui.remotefiles.RemoteFilesLambda

/**
 * Registers the six main routes. The contacts and devices screens reuse shared content instances
 * instead of new lambdas.
 */
internal fun NavGraphBuilder.addMainDestinations(
    route: MobileNotificationRoute?,
    layout: LayoutSpec,
    onOpenSettings: () -> Unit,
) {
    // The files route renders RemoteFilesLambda kind 2, which receives both the notification route
    // and the layout.
    AppUtils.addScreen(
        this,
        FilesNavItem.INSTANCE.title,
        composableLambdaInstance(-1841545563, true, RemoteFilesLambda(2, route, layout)),
    )
    // Clipboard content is NavDestinationContent kind 0 and receives only the notification route.
    AppUtils.addScreen(
        this,
        ClipboardNavItem.INSTANCE.title,
        composableLambdaInstance(1669633628, true, NavDestinationContent(route, 0)),
    )
    // Remote content is kind 1 and receives only the layout.
    AppUtils.addScreen(
        this,
        RemoteNavItem.INSTANCE.title,
        composableLambdaInstance(-1618410979, true, NavDestinationContent(layout, 1)),
    )
    // Contacts and devices take no arguments here, so their shared singleton lambdas are passed as
    // they are rather than wrapped anew.
    AppUtils.addScreen(this, ContactsNavItem.INSTANCE.title, ComposableLambdaSingletons.lambda16)
    AppUtils.addScreen(this, DevicesNavItem.INSTANCE.title, ComposableLambdaSingletons.lambda17)
    // Settings content is kind 2 and receives only onOpenSettings.
    AppUtils.addScreen(
        this,
        SettingsNavItem.INSTANCE.title,
        composableLambdaInstance(1402357088, true, NavDestinationContent(onOpenSettings, 2)),
    )
}
