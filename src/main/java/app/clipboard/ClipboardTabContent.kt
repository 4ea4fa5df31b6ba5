/*
 * Holds two composables for the clipboard tab. ClipboardTabContent renders nothing while hidden.
 * Otherwise it derives a busy flag, a spinner flag and an optional status line from the current
 * ClipboardUiState. It passes these to ClipboardSendActions together with callbacks that open the
 * recipient picker or send to a contact. ClipEditorBody shows the clip editor's draft field inside
 * a scrolling dialog body and leaves out the help text when hidden is true.
 */
package app.clipboard

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.DialogScrollBody
import app.ui.savedclips.ClipEditorState
import com.pritabex.app.R

@Composable
internal fun ClipboardTabContent(
    hidden: Boolean,
    context: Context,
    actions: ClipboardViewModel,
    uiState: State<ClipboardUiState>,
) {
    if (!hidden) {
        val state = uiState.value
        // A send counts as in flight while either publishing or a contact transfer is running.
        val sendInFlight = state.isPublishing || state.isContactTransferring
        // Image preparation takes precedence over recipient loading: with both flags true, the
        // image message shows; with neither, there is no status line.
        val detailMessage = if (uiState.value.isPreparingImage) {
            stringResource(R.string.transfer_actions_preparing_image)
        } else if (uiState.value.isPreparingRecipients) {
            stringResource(R.string.transfer_actions_loading_devices)
        } else {
            null
        }
        // Arguments are positional, so their order has to match ClipboardSendActions.
        // The controls are held (isSending) while a send or its preparation is under way; the spinner follows the send in flight.
        ClipboardSendActions(
            isBusy(state),
            { actions.openRecipientPicker() },
            { actions.sendContactClipboard(context) },
            sendInFlight,
            Modifier,
            detailMessage,
        )
    }
}

@Composable
internal fun ClipEditorBody(
    state: ClipEditorState,
    hidden: Boolean,
    onDraftChanged: (String) -> Unit,
    passwordVisible: MutableState<Boolean>,
) {
    DialogScrollBody(true) {
        // The field is controlled: it always shows state.body, so typed text appears only after
        // the caller writes onDraftChanged's value back into that state. The field grows from 3 to
        // 6 visible lines and then scrolls.
        OutlinedTextField(
            value = state.body,
            onValueChange = onDraftChanged,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("clipboard_clip_editor_draft"),
            label = { Text(stringResource(R.string.clipboard_clip_editor_draft_label)) },
            placeholder = { Text(stringResource(R.string.clipboard_clip_editor_draft_placeholder)) },
            minLines = 3,
            maxLines = 6,
        )
        Spacer(Modifier.height(8.dp))
        if (!hidden) Text(
            stringResource(R.string.clipboard_clip_editor_draft_help),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
