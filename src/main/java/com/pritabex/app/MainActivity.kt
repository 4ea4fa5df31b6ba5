/*
 * Holds the launcher screen's state as Compose state fields, which the composition in onCreate
 * reads and which this activity's methods and the helper lambdas given this activity write. Both
 * the launch intent and later intents pass through readIntent, which records a notification
 * destination and any deep link. Startup loading and the local session reset are launched in
 * lifecycleScope on the IO dispatcher. Inside setContent, a login flag remembered per snapshot and
 * a prompt flag drive two LaunchedEffects and the notification-permission dialog.
 */
package com.pritabex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.auth.EncryptedSessionStore
import app.auth.StartupSnapshot
import app.injection.BaseHiltActivity
import app.injection.MainScreenContent
import app.injection.NotificationRouteResetAction
import app.injection.PermissionPromptAction
import app.injection.PermissionPromptButton
import app.injection.SessionWipeLambda
import app.injection.StartupLambda
import app.injection.sessionNoticeEffect
import app.injection.startupLoginEffect
import app.transfer.MobileNotificationRoute
import com.pritabex.app.data.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import androidx.lifecycle.q_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The launcher activity: loads the startup snapshot, then shows sign-in, join or the main screen. */
class MainActivity : BaseHiltActivity() {
    /**
     * lateinit: reading it before it has been set throws UninitializedPropertyAccessException, and
     * shouldOfferNotificationPermission reads its prefs.
     */
    lateinit var tokenStore: EncryptedSessionStore
    lateinit var deviceRepository: DeviceRepository

    /**
     * Writing any of these recomposes the content that read it. A null snapshot means none has
     * been published yet, and the remembered login flag then starts as false.
     */
    @JvmField val startupSnapshot: MutableState<StartupSnapshot?> = mutableStateOf(null)
    @JvmField val startupLoadError: MutableState<String?> = mutableStateOf(null)
    @JvmField val pendingDeepLink: MutableState<Uri?> = mutableStateOf(null)
    /**
     * Bumped on every delivered deep link, so a repeat of the same Uri still registers as a
     * change. Writing an equal Uri to pendingDeepLink does not count as a change under the default
     * structural-equality policy.
     */
    @JvmField val deepLinkSeq = mutableIntStateOf(0)
    @JvmField val sessionNotice: MutableState<String?> = mutableStateOf(null)
    @JvmField val pendingNotificationRoute: MutableState<MobileNotificationRoute?> = mutableStateOf(null)
    @JvmField val pendingNotificationDestination: MutableState<String?> = mutableStateOf(null)
    /**
     * A StateFlow rather than Compose state. onNotice sets it to false, and writing a value equal
     * to the current one emits nothing to collectors.
     */
    @JvmField val startupLoginState = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is read before the startup load begins, so a deep link or notification
        // destination is already pending when the content first composes.
        readIntent(intent)
        loadStartupState()
        // Session notices and the 5-second session check run in the activity's lifecycle scope.
        lifecycleScope.launch {
            SessionWipeLambda(2, this@MainActivity)(this)
            SessionWipeLambda(3, this@MainActivity)(this)
        }
        setContent {
            MaterialTheme {
                MainScreenContent(this)()
                val snapshot = startupSnapshot.value
                // Keyed on the snapshot, so each newly published snapshot rebuilds the flag from
                // its isLoggedIn; a null snapshot gives false.
                val startupLoggedIn = remember(snapshot) { mutableStateOf(snapshot?.isLoggedIn == true) }
                val showPermissionPrompt = remember { mutableStateOf(false) }
                // Each effect restarts when its key changes: this one on a new notice, the next on
                // a flip of the login flag.
                LaunchedEffect(sessionNotice.value, sessionNoticeEffect(this, startupLoggedIn, showPermissionPrompt))
                LaunchedEffect(startupLoggedIn.value, startupLoginEffect(this, startupLoggedIn, showPermissionPrompt))
                // The dialog exists only while showPermissionPrompt is true; its dismiss handler
                // and both buttons receive that same flag.
                if (showPermissionPrompt.value) {
                    AlertDialog(
                        onDismissRequest = { PermissionPromptAction(this, showPermissionPrompt, 1).invoke() },
                        confirmButton = { PermissionPromptButton(this, showPermissionPrompt, 0).invoke(currentComposer, 0) },
                        dismissButton = { PermissionPromptButton(this, showPermissionPrompt, 1).invoke(currentComposer, 0) },
                        title = { Text(stringResource(R.string.notification_permission_prompt_title)) },
                        text = { Text(stringResource(R.string.notification_permission_prompt_text)) },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // one.
        setIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent?) {
        intent ?: return
        // The destination is overwritten only when the extra is present, so an intent without it
        // leaves an earlier destination pending.
        intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION")?.let { pendingNotificationDestination.value = it }
        // Only VIEW intents that carry a data Uri count as deep links; other actions are ignored
        // here.
        if (intent.action == Intent.ACTION_VIEW) intent.data?.let { deliverDeepLink(it) }
    }

    fun deliverDeepLink(uri: Uri) {
        pendingDeepLink.value = uri
        deepLinkSeq.intValue++
    }

    fun consumePendingNotification() {
        NotificationRouteResetAction(this, 0).invoke()
    }

    fun loadStartupState() {
        // Cleared before the new attempt launches, so an earlier failure does not stay set while
        // the retry runs.
        startupLoadError.value = null
        lifecycleScope.launch(Dispatchers.IO) { SessionWipeLambda(0, this@MainActivity)(this) }
    }

    fun resetLocalSessionAfterStartupFailure() {
        lifecycleScope.launch(Dispatchers.IO) { SessionWipeLambda(4, this@MainActivity)(this) }
    }

    /** Publishes the snapshot, its notice and login flag, and schedules background work when signed in (AppTaskLambda kind 11). */
    suspend fun applySessionSnapshot(snapshot: StartupSnapshot) {
        // coroutineScope returns only after every coroutine started inside it has completed, so
        // the caller resumes once that work is done.
        coroutineScope(q_2(this, snapshot, null, 11) as suspend CoroutineScope.() -> Any?)
    }

    fun onNotice(message: String?) {
        sessionNotice.value = message
        // A notice also drops the login state to false.
        startupLoginState.value = false
    }

    /** After a reset the snapshot is loaded again (now signed out); a failed reset keeps the error screen. */
    fun onLocalSessionReset(success: Boolean) {
        if (success) loadStartupState()
    }

    fun scheduleBackgroundWorkIfLoggedIn(loggedIn: Boolean) {
        if (loggedIn) StartupLambda(1, this)()
    }

    /**
     * All three checks must pass. On API 32 the first check fails, and false is returned without
     * reading the permission or the prefs. On API 33 with the permission already granted, the
     * result is false as well.
     */
    fun shouldOfferNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !tokenStore.prefs.getBoolean("notification_permission_prompt_completed", false)

    fun requestNotificationPermission() {
        // Below API 33 nothing is requested, because notifications need no runtime permission
        // there. Request code 0 comes back with the result.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}
