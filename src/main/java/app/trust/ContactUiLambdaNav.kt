// The first commit's registration of the main routes, moved out of ContactUiLambda.kt so that its
// other functions come in: it needs the listed ComposableContents, TransferViewModel and DevicesViewModel.
package app.trust

import androidx.compose.runtime.internal.composableLambdaInstance
import app.injection.ClipboardNavItem
import app.injection.ComposableContents
import app.injection.ContactsNavItem
import app.injection.DevicesNavItem
import app.injection.FilesNavItem
import app.injection.NavDestinationContent
import app.injection.RemoteNavItem
import app.injection.SettingsNavItem
import app.transfer.TransferViewModel
import app.ui.devices.DevicesViewModel
import app.ui.files.AppUtils
import app.ui.remotefiles.RemoteFilesContent

/**
 * Registers the six main routes. The clipboard and contacts screens reuse shared content instances
 * instead of new lambdas.
 */
internal fun r1.d0.addMainDestinations(
    transferViewModel: TransferViewModel,
    devicesViewModel: DevicesViewModel,
    onOpenSettings: () -> Unit,
) {
    AppUtils.addScreen(
        this,
        RemoteNavItem.route,
        composableLambdaInstance(-1841545563, true, RemoteFilesContent(2, transferViewModel, devicesViewModel)),
    )
    AppUtils.addScreen(
        this,
        DevicesNavItem.route,
        composableLambdaInstance(1669633628, true, NavDestinationContent(transferViewModel, 0)),
    )
    AppUtils.addScreen(
        this,
        FilesNavItem.route,
        composableLambdaInstance(-1618410979, true, NavDestinationContent(devicesViewModel, 1)),
    )
    AppUtils.addScreen(this, ClipboardNavItem.route, ComposableContents.clipboardScreen)
    AppUtils.addScreen(this, ContactsNavItem.route, ComposableContents.contactsScreen)
    AppUtils.addScreen(
        this,
        SettingsNavItem.route,
        composableLambdaInstance(1402357088, true, NavDestinationContent(onOpenSettings, 2)),
    )
}
