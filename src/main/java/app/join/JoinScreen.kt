/*
 * JoinScreen collects the view model's state and starts effects for an incoming deep link, a
 * pairing check on entry and leaving once paired, then draws JoinContent in a Scaffold. Submitting
 * by button or the keyboard's Done key calls handleJoinInput, which classifies the typed text as
 * an auth link, invite, six-digit code, phrase or invalid input. Auth links and codes go to the
 * auth or onboarding navigation when those callbacks exist; everything else goes to the view
 * model's join(). JoinContent only reads state and reports edits and submits through callbacks.
 */
package app.join

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.hilt.navigation.compose.hiltViewModel
import app.auth.AuthApprovalInput
import app.clipboard.ActionSuspendLambda
import app.auth.InvalidInput
import app.auth.InviteInput
import app.auth.JoinInputParser
import app.auth.PairingCodeInput
import app.auth.ParsedAuthLink
import app.auth.PhraseInput
import app.ui.files.AppUtils
import com.pritabex.app.R

@Composable
fun JoinScreen(
    deepLinkUri: Uri?,
    onJoinComplete: () -> Unit,
    onNavigateToSettings: (() -> Unit)?,
    onNavigateToAuth: ((String) -> Unit)?,
    onNavigateToOnboarding: ((String) -> Unit)?,
    uiState: JoinViewModel = hiltViewModel(),
) {
    // Kept as a State rather than its value so the submit handler reads the input current at click
    // time, not at composition.
    val state = uiState.uiState.collectAsState()
    // The State object itself goes to ActionSuspendLambda below, while the delegated paired value
    // keys that effect so it restarts on each change.
    val pairedState = uiState.isSigningIn.collectAsState()
    val paired by pairedState
    val keyboard = LocalSoftwareKeyboardController.current
    // The sign-in screen's own view model where it ran, with the server address typed there.
    uiState.signIn = androidx.lifecycle.viewmodel.compose.viewModel { SignInViewModel(uiState.appContext, uiState.tokenStore, uiState.deviceKeyStore) }

    // Handle deep link when it arrives
    LaunchedEffect(deepLinkUri) {
        // Keyed on the URI, so each new link is handled once; a null URI does nothing.
        deepLinkUri?.let { uiState.handleDeepLink(it) }
    }

    // Check pairing status on launch
    LaunchedEffect(Unit) {
        uiState.checkPairingStatus()
    }

    // Leave the screen once pairing completes; the join is reset first (ActionSuspendLambda case 5), so it leaves once.
    LaunchedEffect(paired) {
        ActionSuspendLambda(5, uiState, onJoinComplete, pairedState).invoke(this)
    }

    // onJoinRoom hands handleJoinInput the State object, so a click sees the text typed so far.
    Scaffold(containerColor = AppStyle.colors.background) { padding ->
        JoinContent(
            padding = padding,
            keyboard = keyboard,
            state = state.value,
            onInputChange = uiState::updateInviteLink,
            onJoinRoom = {
                handleJoinInput(onNavigateToAuth, uiState, onNavigateToOnboarding, state)
            },
            onNavigateToSettings = onNavigateToSettings,
        )
    }
}

/**
 * Routes the typed input: an auth link goes to onNavigateToAuth, a pairing code to
 * onNavigateToOnboarding, and invites, phrases and invalid text to join(). When the matching
 * callback is null, an auth link falls back to join() and a code sets the
 * join_err_code_needs_signin error.
 */
fun handleJoinInput(
    onNavigateToAuth: ((String) -> Unit)?,
    uiState: JoinViewModel,
    onNavigateToOnboarding: ((String) -> Unit)?,
    state: State<JoinUiState>,
) {
    // Empty or blank input stays InvalidInput and ends in uiState.join().
    val input = state.value.inviteLink?.trim() ?: ""
    var parsed: Any = InvalidInput
    if (input.isNotEmpty()) {
        val candidate = input.trim()
        val authApproval = when {
            candidate.isEmpty() -> null
            // App-scheme link: pritabex://auth?authId=...&s=...[&server=...]
            candidate.startsWith("pritabex://") ->
                if (candidate.substringAfter("://").substringBefore('?').substringBefore('#')
                        .equals("auth", ignoreCase = true)
                ) {
                    val query = AppUtils.parseQuery(candidate.substringAfter('?').substringBefore('#'))
                    val authId = query["authId"]
                    val secret = query["s"]
                    // A link missing authId or s, or with either empty, is not an auth link, and
                    // the input falls through to invite parsing.
                    if (authId != null && secret != null && authId.isNotEmpty() && secret.isNotEmpty()) {
                        // A trailing slash on server is dropped, and a blank value becomes null.
                        val server = query["server"]?.trimEnd('/')?.takeUnless { it.isBlank() }
                        ParsedAuthLink(authId, secret, server)
                    } else {
                        null
                    }
                } else {
                    null
                }
            // Web links are parsed by AppUtils.parseDeepLink; a null result also falls through to
            // the other formats.
            candidate.startsWith("http://") || candidate.startsWith("https://") ->
                AppUtils.parseDeepLink(candidate)
            else -> null
        }
        // The precedence is auth link first, then invite, then six-digit code, then phrase. Input
        // that matches several is treated as the earliest.
        parsed = if (authApproval != null) {
            AuthApprovalInput(authApproval)
        } else {
            val invite = JoinInputParser.parseInvite(input)
            if (invite != null) {
                InviteInput(invite)
            } else {
                // A bare six-digit pairing code may be typed with spaces or dashes.
                val code = input.replace(" ", "").replace("-", "")
                // Only ASCII digits count: "123 456" and "12-34-56" both become 123456, while
                // "12345" or "12a456" fall through to phrase parsing.
                if (code.length == 6 && code.all { it in '0'..'9' }) {
                    PairingCodeInput(code)
                } else {
                    // Text no parser accepts becomes InvalidInput and is sent to join() like
                    // invites and phrases.
                    JoinInputParser.parsePhrase(input)?.let { PhraseInput(it) } ?: InvalidInput
                }
            }
        }
    }
    // InviteInput, PhraseInput and InvalidInput all call join(), which is passed none of the
    // parsed values.
    when (parsed) {
        is AuthApprovalInput ->
            if (onNavigateToAuth != null) {
                // Reaching this branch means inviteLink was non-null and non-empty. The raw
                // trimmed link is passed on, not the parsed approval.
                onNavigateToAuth(state.value.inviteLink!!.trim())
            } else {
                uiState.join()
            }

        is PairingCodeInput ->
            if (onNavigateToOnboarding != null) {
                // The code goes on with its spaces and dashes removed.
                onNavigateToOnboarding(parsed.code)
            } else {
                // Only error changes; inviteLink and the loading flag keep their values, so the
                // typed code stays in the field.
                val mutableState = uiState._uiState
                mutableState.value = mutableState.value.copy(
                    error = uiState.appContext.getString(R.string.join_err_code_needs_signin),
                )
            }

        else -> uiState.join()
    }
}


/** The join form: invite link or code, then the approval wait with the pairing fingerprint. */
@Composable
internal fun JoinContent(
    padding: androidx.compose.foundation.layout.PaddingValues,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    state: JoinUiState,
    onInputChange: (String) -> Unit,
    onJoinRoom: () -> Unit,
    onNavigateToSettings: (() -> Unit)?,
) {
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.padding(padding).padding(24.dp).fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.join_title), style = MaterialTheme.typography.headlineSmall)
        // While waiting for approval the input and button are replaced by the status and
        // fingerprint, each drawn only when non-null.
        if (state.waitingForDeviceApproval) {
            state.approvalStatus?.let { Text(it) }
            state.pairingFingerprint?.let { Text(stringResource(R.string.join_fingerprint, it), style = MaterialTheme.typography.titleMedium) }
        } else {
            OutlinedTextField(
                value = state.inviteLink,
                onValueChange = onInputChange,
                label = { Text(stringResource(R.string.join_input_label)) },
                singleLine = true,
                keyboardActions = KeyboardActions(onDone = { keyboard?.hide(); onJoinRoom() }),
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            )
            // Disabled while a join is loading or the field is blank, so the button cannot start
            // an empty submit.
            Button(
                onClick = { keyboard?.hide(); onJoinRoom() },
                enabled = !state.isLoading && state.inviteLink.isNotBlank(),
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.join_submit)) }
        }
        // The error shows in both modes, beneath the form or beneath the approval wait.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        onNavigateToSettings?.let { TextButton(onClick = it) { Text(stringResource(android.R.string.cancel)) } }
    }
}
