/*
 * Drives the Compose sign-in screen and decides which access token a refresh yields. SignInScreen
 * collects view-model state, applies invite links, e-mail hints and pairing codes through launched
 * effects, and fires completion once a usable session appears. resolveRefreshedToken first trusts
 * a refresh response it can validate. It then falls back to selectRotatedToken on a freshly
 * captured snapshot, and both rely on isSessionUsable.
 */
package app.join

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewmodel.compose.viewModel
import app.auth.AuthSessionSnapshot
import app.auth.ParsedAuthLink
import com.pritabex.app.data.model.AuthRefreshResponse

@Composable
internal fun SignInScreen(
    prefilledInviteLink: ParsedAuthLink? = null,
    inviteLinkKey: Int = 0,
    onSignInComplete: () -> Unit,
    onInviteLinkConsumed: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    title: String? = null,
    subtitle: String? = null,
    emailHint: String? = null,
    sessionNotice: String? = null,
    pendingConnectCode: String? = null,
    viewModel: SignInViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    val authBusy by viewModel.busy.collectAsState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Set once the completion callback has fired.
    val signInCompletionNotified = remember { mutableStateOf(false) }
    // rememberSaveable keeps the typed text and cursor across recreation, and the view-model
    // e-mail seeds it only on first composition.
    val emailTextState = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(state.email))
    }
    var emailText by emailTextState

    LaunchedEffect(prefilledInviteLink, inviteLinkKey) {
        // The effect reruns when the link or its key changes, so raising inviteLinkKey reapplies
        // the same link; when safeDeepLinkOrNull returns null, nothing is applied.
        val safePrefill = viewModel.onboardingOperation().safeDeepLinkOrNull(prefilledInviteLink)
        if (safePrefill != null) {
            viewModel.applyDeepLink(
                link = safePrefill,
                operation = viewModel.onboardingOperation(),
            )
        }
    }

    LaunchedEffect(emailHint) {
        viewModel.rebindEmailHint(emailHint)
    }

    // A code from another device, entered on the join screen, is used with the account e-mail.
    LaunchedEffect(pendingConnectCode) {
        pendingConnectCode?.takeIf { it.isNotBlank() }?.let(viewModel::usePairingCode)
    }

    LaunchedEffect(authBusy) {
        // This runs each time busy flips, and the flag stops the callback from firing twice while
        // the session stays usable.
        if (!authBusy && viewModel.isSessionUsable() && !signInCompletionNotified.value) {
            signInCompletionNotified.value = true
            // The view model belongs to the activity: it goes back to an empty form for the next sign-in.
            viewModel._uiState.value = SignInUiState(deviceName = state.deviceName)
            onSignInComplete()
        }
    }

    LaunchedEffect(state.email) {
        if (emailText.text != state.email.lowercase().trim()) {
            emailText = TextFieldValue(
                text = state.email.lowercase().trim(),
                selection = TextRange(state.email.lowercase().trim().length),
            )
        }
    }

    // The session notice is shown only when no subtitle is given.
    Scaffold(containerColor = AppStyle.colors.background) { padding ->
        SignInContent(
            padding = padding,
            title = title,
            inviteLink = prefilledInviteLink,
            subtitle = subtitle ?: sessionNotice,
            keyboardController = keyboardController,
            viewModel = viewModel,
            emailText = emailText,
            onBack = onBack,
            onSignIn = onSignInComplete,
            onInviteLinkConsumed = onInviteLinkConsumed,
            state = state,
            emailTextState = emailTextState,
            signInCompletionNotified = signInCompletionNotified,
        )
    }
}

/**
 * Trailing slashes are ignored, so "x/" matches "x", and a null session server URL never matches;
 * the user id and refresh token must both be non-blank.
 */
internal fun isSessionUsable(serverUrl: String, deviceId: String, session: AuthSessionSnapshot): Boolean =
    session.serverUrl?.trimEnd('/') == serverUrl.trimEnd('/') &&
            session.deviceId == deviceId &&
            !session.userId.isNullOrBlank() &&
            !session.refreshToken.isNullOrBlank()

internal fun selectRotatedToken(
    previous: AuthSessionSnapshot,
    current: AuthSessionSnapshot,
    serverUrl: String,
    deviceId: String,
): String? {
    // A token counts as rotated only if it is non-blank and new, the credentials are unchanged,
    // and the session is still usable; otherwise the result is null.
    val accessToken = current.accessToken
    return if (
        !accessToken.isNullOrBlank() &&
        accessToken != previous.accessToken &&
        current.sameCredentials(previous) &&
        isSessionUsable(serverUrl, deviceId, current)
    ) {
        accessToken
    } else {
        null
    }
}

internal fun resolveRefreshedToken(
    previous: AuthSessionSnapshot,
    serverUrl: String,
    deviceId: String,
    response: AuthRefreshResponse?,
    updateTokens: (AuthSessionSnapshot, String, String) -> AuthSessionSnapshot?,
    captureCurrent: () -> AuthSessionSnapshot,
): String? {
    if (response != null) {
        // A response for another device or owner, or one with a blank token, returns null at once
        // without the fallback.
        if (response.deviceId != deviceId || response.ownerUserId != previous.userId ||
            response.accessToken.isBlank() || response.refreshToken.isBlank()
        ) return null
        val updated = updateTokens(previous, response.accessToken, response.refreshToken)
        // If the update is null, has other credentials or is unusable, the current snapshot is
        // tried instead; a null response goes straight to that step.
        if (updated?.sameCredentials(previous) == true && isSessionUsable(serverUrl, deviceId, updated)) {
            return updated.accessToken
        }
    }
    return selectRotatedToken(previous, captureCurrent(), serverUrl, deviceId)
}
