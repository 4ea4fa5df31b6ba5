package app.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.repository.FileSendTask

/*
 * The pieces OutboxListBuilder lays out: the send issue card under the names it passes, the
 * empty state, and one row per outgoing file.
 */

/** An outgoing file's list key: its file record id. */
internal val FileSendTask.id: String get() = fileRecordId

/** The send issue card ([OutboxSetupItem]): retry sets up again, cancel dismisses the issue. */
@Composable
fun LazyItemScope.OutboxSetupItem(sendIssueTitle: String, onRetryItem: () -> Unit, onCancelItem: () -> Unit) =
    OutboxSetupItem(error = sendIssueTitle, onDismiss = onCancelItem, onSetUp = onRetryItem)

/** A list with nothing in it: [title] over [message]. */
@Composable
internal fun EmptyState(title: String, message: String, modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 16.dp, vertical = 32.dp), Arrangement.Top, Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One outgoing file: its name (and state with [showDetails]); a click opens it; share, rename and delete. */
@Composable
internal fun OutboxItemRows(
    item: FileSendTask,
    showDetails: Boolean,
    onOpen: (FileSendTask) -> Unit,
    onShare: (FileSendTask) -> Unit,
    onDelete: (FileSendTask) -> Unit,
    onRename: (FileSendTask) -> Unit,
) {
    ListItem(
        headlineContent = { Text(item.originalFileName ?: item.relativePath ?: stringResource(R.string.files_unknown)) },
        modifier = Modifier.clickable { onOpen(item) },
        supportingContent = if (showDetails) ({ Text(item.status) }) else null,
        trailingContent = {
            Row {
                TextButton(onClick = { onShare(item) }) { Text(stringResource(R.string.files_share)) }
                TextButton(onClick = { onRename(item) }) { Text(stringResource(R.string.files_outbox_rename)) }
                TextButton(onClick = { onDelete(item) }) { Text(stringResource(R.string.files_delete)) }
            }
        },
    )
}
