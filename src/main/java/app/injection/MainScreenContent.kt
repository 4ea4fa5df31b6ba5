/*
 * Composes the root screen from state held on MainActivity. Until a startup snapshot exists, it
 * shows either a loading screen or an error screen. After that it picks one of three screens: the
 * join flow, the logged-in main content, or sign-in. A pending deep link is parsed two ways, as an
 * auth link for sign-in and with parseLink to decide whether the join flow opens. Local Compose
 * states are keyed on the snapshot, so each new snapshot resets them, and any session notice
 * forces the user back to signed-out.
 */
package app.injection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import app.auth.ParsedAuthLink
import app.auth.parseLink
import app.join.JoinScreen
import app.join.SignInScreen
import com.pritabex.app.R
import app.ui.files.AppUtils
import app.ui.savedclips.SettingsActionRef
import com.pritabex.app.MainActivity

class MainScreenContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
                .testTag("pritabex_app")
        ) {
            val snapshot = activity.startupSnapshot.value
            val showNukeConfirmation = remember { mutableStateOf(false) }

            val pendingDeepLink = activity.pendingDeepLink
            val deepLinkSeq = activity.deepLinkSeq
            if (snapshot == null) {
                val loadError = activity.startupLoadError.value
                if (loadError != null) {
                    // Exit and retry are SettingsActionRef instances with different integer
                    // selectors. This screen stays until startupLoadError clears or a snapshot
                    // arrives.
                    startupErrorScreen(
                        message = loadError,
                        onExit = SettingsActionRef(activity, 9),
                        onRetry = SettingsActionRef(activity, 8)
                    )
                } else {
                    startupLoadingScreen()
                }
            } else {
                // Keyed on the snapshot, so sign-in and sign-out changes made here last only until
                // a new snapshot object replaces it.
                val isLoggedIn = remember(snapshot) { mutableStateOf(snapshot.isLoggedIn) }

                val deepLinkUri = pendingDeepLink.value
                // Recomputed only when the pending URI changes. Web links go to
                // AppUtils.parseDeepLink. A pritabex link counts only when the host is "auth" and
                // both authId and s are non-empty. The optional server value loses all trailing
                // slashes, so "host/api//" becomes "host/api".
                val parsedPritaBexAuthDeepLink = remember(pendingDeepLink.value) {
                    val uri = pendingDeepLink.value ?: return@remember null
                    // The scheme is lowercased so "HTTPS" matches too. A URI with no scheme falls
                    // to the else branch and yields null.
                    when (uri.scheme?.lowercase()) {
                        "http", "https" -> AppUtils.parseDeepLink(uri.toString())
                        "pritabex" -> {
                            if (!uri.host.equals("auth", ignoreCase = true)) {
                                null
                            } else {
                                val authId = uri.getQueryParameter("authId") ?: return@remember null
                                val secret = uri.getQueryParameter("s") ?: return@remember null
                                if (authId.isEmpty() || secret.isEmpty()) return@remember null
                                ParsedAuthLink(
                                    authId = authId,
                                    secret = secret,
                                    serverUrl = uri.getQueryParameter("server")?.trimEnd('/')
                                )
                            }
                        }
                        else -> null
                    }
                }

                // Non-null only when parseLink accepts the URI. It is used only to seed
                // showConnectWithCode below.
                val parsedDeepLink = remember(deepLinkUri) { deepLinkUri?.let { uri -> parseLink(uri.toString()) } }

                // The sequence number is a key so that delivering the same URI again re-creates
                // this state and reopens the join flow. It starts true if the link parsed or the
                // snapshot carries a pending device link.
                val showConnectWithCode = remember(deepLinkUri, deepLinkSeq.intValue, snapshot) {
                    mutableStateOf(parsedDeepLink != null || snapshot.pendingDeviceLink != null)
                }
                // Carries a code from the join flow to SignInScreen as pendingConnectCode. A new
                // snapshot resets it to null.
                val deferredConnectWithCode = remember(snapshot) { mutableStateOf<String?>(null) }

                val notice = activity.sessionNotice.value

                // Keyed on the notice read above, but the effect re-reads it when it runs. Any
                // non-null notice signs the user out locally and closes the join flow, so the
                // sign-in screen shows it.
                LaunchedEffect(notice) {
                    if (activity.sessionNotice.value != null) {
                        isLoggedIn.value = false
                        showConnectWithCode.value = false
                    }
                }

                LaunchedEffect(isLoggedIn.value) {
                    // Logging out always closes the reset dialog.
                    if (!isLoggedIn.value) showNukeConfirmation.value = false
                }

                when {
                    // The branch order gives the join flow priority, so a join link opens it even
                    // for a logged-in user.
                    showConnectWithCode.value ->
                        JoinScreen(
                            deepLinkUri,
                            { SessionInvalidationAction(activity, isLoggedIn, showConnectWithCode, 0).invoke() },
                            { showConnectWithCode.value = false },
                            { _ -> showConnectWithCode.value = false },
                            { code ->
                                deferredConnectWithCode.value = code
                                // Closing the join flow after storing the code lets the sign-in
                                // branch show it when the user is not logged in.
                                showConnectWithCode.value = false
                            }
                        )

                    isLoggedIn.value -> {
                        // Collected as state so the main content recomposes whenever the pending
                        // join requests change.
                        val devices = activity.deviceRepository.pendingJoinRequests.collectAsState()
                        mainContent(
                            activity.tokenStore,
                            devices.value,
                            activity.pendingNotificationRoute.value,
                            activity.pendingNotificationDestination.value,
                            { activity.consumePendingNotification() },
                            { isLoggedIn.value = false }
                        )
                    }

                    else ->
                        SignInScreen(
                            parsedPritaBexAuthDeepLink,
                            deepLinkSeq.intValue,
                            // Cleared on sign-in so the same code (or auth link) is not offered twice.
                            { SessionInvalidationAction(activity, isLoggedIn, deferredConnectWithCode, 1).invoke() },
                            {
                                // The deferred code is dropped before the join flow reopens, so
                                // SignInScreen stops receiving it.
                                deferredConnectWithCode.value = null
                                showConnectWithCode.value = true
                            },
                            sessionNotice = activity.sessionNotice.value,
                            pendingConnectCode = deferredConnectWithCode.value
                        )
                }
            }

            // It sits outside the snapshot branch, so it can overlay any screen, including loading
            // and error. Confirming, cancelling and dismissing all just clear the flag.
            if (showNukeConfirmation.value) {
                AlertDialog(
                    onDismissRequest = { showNukeConfirmation.value = false },
                    confirmButton = {
                        TextButton(onClick = { showNukeConfirmation.value = false }) {
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showNukeConfirmation.value = false }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    },
                    title = { Text(stringResource(R.string.startup_reset_title)) },
                    text = { Text(stringResource(R.string.startup_reset_text)) }
                )
            }
        }
    }

    /**
     * These are JvmStatic so Java callers can write a Compose Boolean slot directly. Each write
     * recomposes the slot's readers.
     */
    companion object {
        @JvmStatic
        fun setStateValue(slot: MutableState<Boolean>, value: Boolean) {
            slot.value = value
        }

        /** Shows or hides one of the main screen's dialogs (StateUpdateAction kind 22). */
        @JvmStatic
        fun setVisible(slot: MutableState<Boolean>, visible: Boolean) {
            slot.value = visible
        }
    }
}
