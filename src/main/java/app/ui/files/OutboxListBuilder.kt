/*
 * Fills a lazy list for the outbox in a fixed order: an optional send-issue row, a header, an
 * empty-state row when there are no tasks, then one row per send task. Each row gets a stable key.
 * The callbacks passed in go unchanged to the row composables.
 */
package app.ui.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.repository.FileSendTask

internal class OutboxListBuilder(
    private val issueText: String?,
    private val outboxItems: List<FileSendTask>,
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit,
    private val headerContent: @Composable () -> Unit,
    private val showDetails: Boolean,
    private val onOpen: (FileSendTask) -> Unit,
    private val onShare: (FileSendTask) -> Unit,
    private val onDelete: (FileSendTask) -> Unit,
    private val onRename: (FileSendTask) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The issue row is added only when there is issue text; with null text the list starts at
        // the header.
        if (issueText != null) {
            scope.item(key = "send_issue") {
                OutboxSetupItem(
                    sendIssueTitle = issueText,
                    onRetryItem = onRetry,
                    onCancelItem = onCancel,
                )
            }
        }

        scope.item(key = "files_header") {
            headerContent()
        }

        // The empty state takes the place of task rows; the items call below then adds nothing,
        // because the list is empty.
        if (outboxItems.isEmpty()) {
            scope.item(key = "empty_outbox") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    EmptyState(
                        title = stringResource(R.string.files_empty_title),
                        message = stringResource(R.string.files_empty),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Keys come from task ids, so ids must be unique within the list; the lazy list rejects
        // duplicate keys.
        scope.items(outboxItems, key = { it.id }) { item ->
            OutboxItemRows(
                item = item,
                showDetails = showDetails,
                onOpen = onOpen,
                onShare = onShare,
                onDelete = onDelete,
                onRename = onRename,
            )
        }
    }
}
