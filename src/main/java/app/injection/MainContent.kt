package app.injection

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.auth.EncryptedSessionStore
import app.clipboard.DismissAction
import app.clipboard.StateUpdateAction
import app.ui.components.AdaptiveScaffoldContent
import app.ui.components.AdaptiveScaffoldContent2
import app.ui.components.AdaptiveScaffoldContent3
import app.ui.components.PritaBexNavigationDestination
import app.transfer.MobileNotificationRoute
import com.pritabex.app.R
import layout.CloseIcon
import layout.LayoutSpecs

/** The six tabs of the main screen, in bar order. */
@JvmField
val SavedTabSaver: List<NavItem> = listOf(
    ClipboardNavItem.INSTANCE, ContactsNavItem.INSTANCE, DevicesNavItem.INSTANCE,
    FilesNavItem.INSTANCE, RemoteNavItem.INSTANCE, SettingsNavItem.INSTANCE,
)

/** Opens a tab: back to the start destination with saved state, single top, restored state. */
fun navigateToRoute(nav: NavController, route: String) {
    nav.navigate(route, NavigateLambda(nav, 0))
}

@Composable
fun startupLoadingScreen() {
    StartingIndicatorContent()
}

/** The startup error with Retry, and a Reset that asks before wiping this device's local session. */
@Composable
fun startupErrorScreen(message: String, onExit: () -> Unit, onRetry: () -> Unit) {
    val dialogVisible = remember { mutableStateOf(false) }
    StartupErrorContent(message, onRetry, dialogVisible)()
    if (dialogVisible.value) {
        AlertDialog(
            onDismissRequest = { dialogVisible.value = false },
            confirmButton = {
                TextButton(onClick = DismissAction(onExit, dialogVisible, 8) as () -> Unit) { Text(stringResource(R.string.startup_reset_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = StateUpdateAction(dialogVisible, 27) as () -> Unit) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.startup_reset_title)) },
            text = { Text(stringResource(R.string.startup_reset_text)) },
        )
    }
}

/** The signed-in main screen: tab bar, banners and the tabs' navigation host. */
@Composable
fun mainContent(
    sessionStore: EncryptedSessionStore,
    devices: List<*>,
    route: MobileNotificationRoute?,
    destination: String?,
    onConsume: () -> Unit,
    onLogout: () -> Unit,
) {
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    val selectedTab = backStackEntry?.destination?.route ?: ClipboardNavItem.INSTANCE.title
    // The banner is hidden once dismissed, or when the account already has an e-mail address.
    val emailBannerHidden = remember { mutableStateOf(!sessionStore.prefs.getString("email", null).isNullOrBlank()) }
    val width = LocalConfiguration.current.screenWidthDp
    val layout = LayoutSpecs.createLayoutSpec(
        when {
            width < 600 -> CloseIcon.Compact
            width < 840 -> CloseIcon.Medium
            else -> CloseIcon.Expanded
        }
    )
    // A notification's route (or its destination extra) opens its tab once, then is consumed.
    LaunchedEffect(route, destination) {
        val target = route?.destination ?: destination ?: return@LaunchedEffect
        navigateToRoute(nav, target)
        onConsume()
    }
    // The top bar with its settings button, the bottom bar on compact widths, else the rail
    // beside the content.
    val destinations = SavedTabSaver.map { item -> stringResource(item.id).let { PritaBexNavigationDestination(item.title, it, item.icon, it) } }
    val onNavigate: (PritaBexNavigationDestination) -> Unit = { navigateToRoute(nav, it.route) }
    val openSettings = remember(nav) { StringActionLambda(nav, 0) }
    Scaffold(
        topBar = { AdaptiveScaffoldContent3(layout, { openSettings() }, WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))() },
        bottomBar = { AdaptiveScaffoldContent(layout, WindowInsets.safeDrawing, WindowInsets.navigationBars, destinations, selectedTab, onNavigate)() },
    ) { innerPadding ->
        AdaptiveScaffoldContent2(innerPadding, layout, WindowInsets.navigationBars, destinations, selectedTab, onNavigate) {
            MainContentLayout(devices, selectedTab, nav, emailBannerHidden, emailBannerHidden, onLogout, layout, route)(it)
        }
    }
}
