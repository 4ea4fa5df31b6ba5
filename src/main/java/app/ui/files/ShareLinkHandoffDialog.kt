package app.ui.files

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.clipboard.ActionSuspendLambda
import app.ui.components.DialogScrollBody
import com.pritabex.app.R

/**
 * Hands a created share [link] to the user through [gate]: the share sheet ([onShare]) opens once
 * on its own and a launched, copied or dismissed handoff closes the dialog (ActionSuspendLambda
 * case 4). While the launch or the copy failed, the dialog shows the link with Copy ([onCopy], then
 * [onCopied]; ContactSyncLambda case 16) and Dismiss ([DismissButton]); each failure goes to
 * [onFailure].
 */
@Composable
fun ShareLinkHandoffDialog(
    gate: LaunchGate,
    link: String,
    onShare: (Any?) -> Any?,
    onCopy: (String) -> Unit,
    onCopied: () -> Unit,
    onDismiss: () -> Unit,
    onFailure: (ShareLinkHandoffState) -> Unit = ShareLinkFailureReporter.instance,
) {
    val status by gate.status.collectAsState()
    LaunchedEffect(gate, status) {
        // Ordinal 0 launches; ordinals 3 to 5 dismiss right away.
        ActionSuspendLambda(4, gate, onShare, onDismiss).invoke(this)
        when (status) {
            HandoffStatus.LaunchFailed -> onFailure(ShareLinkHandoffState.ShareSheetLaunchFailed)
            HandoffStatus.CopyFailed -> onFailure(ShareLinkHandoffState.CopyFailed)
            else -> Unit
        }
    }
    AlertDialog(
        onDismissRequest = DismissAction(gate, onDismiss, 1) as () -> Unit,
        title = { Text(stringResource(R.string.share_link_chooser_title)) },
        text = {
            DialogScrollBody {
                Text(link, Modifier.testTag("share-link-handoff-link"))
                Text(stringResource(R.string.files_link_note))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Nothing proceeds unless the copy worked; then the copied message shows.
                    if (gate.attempt(HandoffStatus.CopyFailed, onCopy)) {
                        if (gate.tracker.status.value == HandoffStatus.Completed) onCopied()
                        onDismiss()
                    }
                },
                modifier = Modifier.testTag("share-link-handoff-copy"),
            ) { Text(stringResource(R.string.share_link_copy)) }
        },
        dismissButton = DismissButton(gate, onDismiss) as @Composable () -> Unit,
    )
}
