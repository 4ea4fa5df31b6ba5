package app.injection

import androidx.compose.runtime.MutableState
import com.pritabex.app.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Drops the startup login and hides the notification-permission dialog once a session notice is present. */
fun sessionNoticeEffect(
    activity: MainActivity,
    startupLoggedIn: MutableState<Boolean>,
    showNotificationPermissionDialog: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (activity.sessionNotice.value != null) {
        // A session notice forces the login off; once startupLoginEffect publishes that,
        // sessionCheckLambda stops acting.
        startupLoggedIn.value = false
        showNotificationPermissionDialog.value = false
    }
}

/** Publishes the startup login state and offers the notification permission after login. */
fun startupLoginEffect(
    activity: MainActivity,
    startupLoggedIn: MutableState<Boolean>,
    showNotificationPermissionDialog: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    activity.startupLoginState.value = startupLoggedIn.value
    if (startupLoggedIn.value && activity.shouldOfferNotificationPermission()) {
        // This is shown only while logged in and when the activity allows it.
        showNotificationPermissionDialog.value = true
    }
}
