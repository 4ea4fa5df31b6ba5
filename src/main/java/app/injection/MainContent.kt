package app.injection

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.auth.EncryptedSessionStore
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
                TextButton(onClick = { dialogVisible.value = false; onExit() }) { Text(stringResource(R.string.startup_reset_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { dialogVisible.value = false }) { Text(stringResource(android.R.string.cancel)) }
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
    Scaffold(
        bottomBar = {
            NavigationBar {
                SavedTabSaver.forEach { item ->
                    NavigationBarItem(
                        modifier = Modifier.testTag("tab_" + item.title),
                        selected = selectedTab == item.title,
                        onClick = { navigateToRoute(nav, item.title) },
                        icon = { Icon(item.icon, null) },
                        label = { Text(stringResource(item.id)) },
                    )
                }
            }
        }
    ) { innerPadding ->
        MainContentLayout(devices, selectedTab, nav, emailBannerHidden, emailBannerHidden, onLogout, layout, route)(innerPadding)
    }
}
