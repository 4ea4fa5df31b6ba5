package app.injection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.transfer.MobileNotificationRoute
import app.trust.addMainDestinations
import com.pritabex.app.R
import layout.LayoutSpec

/** Banner over the tabs while other devices wait for this device's approval; the action opens Devices. */
@Composable
fun pendingDeviceApprovalBanner(items: List<*>, onAction: () -> Any?) {
    PendingApprovalBannerContent(pluralStringResource(R.plurals.pending_device_approval_banner, items.size, items.size)) { onAction() }()
}

@Composable
fun emailReminderBanner(onClick: () -> Any?) {
    EmailReminderBannerContent { onClick() }()
}

/** The tabs' navigation graph; the clipboard tab is the start. */
@Composable
fun MainNavHost(nav: NavHostController, onLogout: () -> Unit, layout: LayoutSpec, route: MobileNotificationRoute?) {
    NavHost(nav, startDestination = ClipboardNavItem.INSTANCE.title) { addMainDestinations(route, layout, onLogout) }
}

/** Labels of the notification-permission prompt's two buttons. */
val permissionAllowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.notification_permission_allow)) }
val permissionNotNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.notification_permission_not_now)) }

/** What one 5-second startup step does. */
enum class StartupAction { None, ValidateSession, RefreshRoster }

/** Runs [block]; false when it threw (a cancellation is passed on). */
suspend fun runSafely(block: suspend () -> Unit): Boolean =
    try {
        block()
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
