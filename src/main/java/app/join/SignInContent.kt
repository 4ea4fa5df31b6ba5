/*
 * SignInContent keeps the typed server address in saveable local state and mirrors it to the view
 * model's serverUrl; the e-mail and code fields report edits through ActionCallback and
 * updateCode. The main button hands the current e-mail text to onContinue, and once a code has
 * been sent a second button calls sendEmailCode. AppStyle gives these screens the theme's colour
 * scheme.
 */
package app.join

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.auth.ParsedAuthLink
import com.pritabex.app.R

/** The app's colours as the sign-in screens read them. */
internal object AppStyle {
    /**
     * A composable getter because the colour scheme comes from the composition's theme and can
     * only be read during composition.
     */
    val colors: ColorScheme
        @Composable get() = MaterialTheme.colorScheme
}

/** The sign-in form: server address, e-mail, then the code once it is sent. */
@Composable
internal fun SignInContent(
    padding: PaddingValues,
    title: String?,
    inviteLink: ParsedAuthLink?,
    subtitle: String?,
    keyboardController: SoftwareKeyboardController?,
    viewModel: SignInViewModel,
    emailText: TextFieldValue,
    onBack: (() -> Unit)?,
    onSignIn: () -> Unit,
    onInviteLinkConsumed: (() -> Unit)?,
    state: SignInUiState,
    emailTextState: MutableState<TextFieldValue>,
    signInCompletionNotified: MutableState<Boolean>,
) {
    // Holds the newest state so ButtonContent and ScreenSlotContent read it through a State rather
    // than a captured copy.
    val uiState = rememberUpdatedState(state)
    // The initial text prefers the view model's serverUrl, then the token store's, then empty;
    // rememberSaveable keeps the typed text across configuration changes and never reruns this
    // initializer.
    var server by rememberSaveable { mutableStateOf(viewModel.serverUrl ?: viewModel.tokenStore.serverUrl.orEmpty()) }
    Column(
        Modifier.padding(padding).padding(24.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title ?: stringResource(R.string.signin_title), style = MaterialTheme.typography.headlineSmall)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // With a parsed auth link the server and e-mail fields are hidden; the rest of the form
        // stays.
        if (inviteLink == null) {
            // The field shows the raw text while the view model gets it trimmed, with blank text
            // stored as null: " a.b " becomes "a.b", and "  " becomes null.
            OutlinedTextField(
                value = server,
                onValueChange = { server = it; viewModel.serverUrl = it.trim().ifBlank { null } },
                label = { Text(stringResource(R.string.signin_server_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // asCallback casts the ActionCallback to the TextFieldValue receiver type that
            // onValueChange expects.
            OutlinedTextField(
                value = emailText,
                onValueChange = ActionCallback(0, viewModel, emailTextState).asCallback(),
                label = { Text(stringResource(R.string.signin_email_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The code field appears only once state.codeSent is true; its numeric password keyboard's
        // Done key runs ActionCallback kind 1.
        if (state.codeSent) {
            OutlinedTextField(
                value = state.code,
                onValueChange = viewModel::updateCode,
                label = { Text(stringResource(R.string.signin_code_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = ActionCallback(1, viewModel, keyboardController).asCallback()),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        state.status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Passes emailText.text, the value drawn in the field, and is disabled while loading so a
        // second submit cannot start.
        Button(
            onClick = { keyboardController?.hide(); viewModel.onContinue(emailText.text) },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { ButtonContent(uiState)(this) }
        if (state.codeSent) {
            // The resend button exists only after a code was sent and shares the loading gate with
            // the main button.
            TextButton(onClick = { viewModel.sendEmailCode() }, enabled = !state.isLoading, content = ScreenSlotContent(uiState, 0) as @Composable RowScope.() -> Unit)
        }
        // Leads to the join route, labelled with the join title, only when the caller offers it.
        onInviteLinkConsumed?.let { TextButton(onClick = it) { Text(stringResource(R.string.join_title)) } }
        onBack?.let { TextButton(onClick = it) { Text(stringResource(android.R.string.cancel)) } }
    }
}
