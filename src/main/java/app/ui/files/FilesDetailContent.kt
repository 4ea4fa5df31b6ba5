/*
 * Lays out the files screen as a row with the selected tab's list on the left and, when
 * showDetailPane is true, a scrolling detail pane on the right. The callbacks, view model and
 * Compose state come in as constructor values, and invoke reads those states during composition,
 * so changes to the tab, lists or selection recompose it. Tab 0 feeds InboxList and tab 1 feeds
 * OutboxList, with remembered lambdas that route clicks into the view model; the open, retry and
 * delete handlers do nothing while busy is true. The shared dialogState holds the current Inbox
 * selection: several handlers set it or clear it to null, and the pane shows a dismiss button
 * while it is set.
 */
package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.common.Messenger
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem

/* Content of the files screen's pull-to-refresh box: the list of the selected tab and, when shown, the detail pane */
class FilesDetailContent(
    val showDetailPane: Boolean,
    val onItemClick: (CachedFile) -> Unit,
    val onItemAction: (CachedFile) -> Unit,
    val onTransferAction: (CachedFile) -> Unit,
    val onFileAction: (CachedFile) -> Unit,
    val viewModel: FilesViewModel,
    val messenger: Messenger,
    val busy: State<Boolean>,
    val fallbackContent: @Composable () -> Unit,
    val context: Context,
    val selectedTab: MutableIntState,
    val folderItems: State<List<CachedFile>?>,
    val dialogState: MutableState<FilesSelection?>,
    val transferList: State<List<OutboxItem>?>,
    val loading: State<Boolean>,
    val title: State<String>,
    val file: CachedFile?,
    val transfer: OutboxItem?
) {
    /** The Inbox selection of [file], held for the account signed in now under its session generation; none when signed out. */
    private fun FilesSelection(file: CachedFile): FilesSelection? =
        viewModel.currentIdentity()?.let { FilesSelection(0, file.id, it, viewModel.tokenStore.epoch.value) }

    /**
     * The operator lets callers invoke the instance directly as a composable, passing the
     * enclosing BoxScope.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        Row(
            modifier = Modifier.Companion.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Companion.Top
        ) {
            // The list box and the detail column both use weight 1f, so with the pane shown they
            // split the width left after the divider evenly. Without the pane, the list takes the
            // whole row.
            Box(
                modifier = Modifier.Companion.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.Companion.TopStart
            ) {
                // Tab 0 lists the received files, tab 1 the outgoing transfers
                when (selectedTab.intValue) {
                    0 -> {
                        val items = folderItems.value
                        // Keyed only on viewModel, so the same lambda survives recompositions. It
                        // stores the selection built by the private FilesSelection helper, which
                        // is null when no account is signed in.
                        val onSelect = remember(viewModel) {
                            { item: CachedFile -> dialogState.value = FilesSelection(file = item) }
                        }
                        // Opening from the list is offered only in the two-pane layout; otherwise
                        // InboxList receives null for this callback.
                        val onOpen: ((CachedFile) -> Unit)? = if (showDetailPane) {
                            // busy is read when the lambda runs rather than when it is built, so
                            // the remembered lambda still sees the current value. The callback
                            // handed to openFile resets the selection to null.
                            remember(messenger, viewModel, busy) {
                                { item: CachedFile ->
                                    if (!busy.value) viewModel.openFile(item, messenger) { dialogState.value = null }
                                }
                            }
                        } else {
                            null
                        }
                        InboxList(
                            items,
                            onItemClick,
                            onItemAction,
                            onTransferAction,
                            onFileAction,
                            onSelect,
                            onOpen,
                            fallbackContent
                        )
                    }
                    // Any tab index other than 0 or 1 falls to the empty else branch and shows
                    // nothing in the list area.
                    1 -> {
                        val transfers = transferList.value
                        // showDetailPane is a key because the lambda captures it. In the two-pane
                        // layout a retry also clears the selection; in the single-pane layout the
                        // selection is left as it is.
                        val onRetry = remember(messenger, busy, viewModel, showDetailPane, context) {
                            { item: OutboxItem ->
                                if (!busy.value) {
                                    viewModel.retryTransfer(context, item, messenger)
                                    if (showDetailPane) dialogState.value = null
                                }
                            }
                        }
                        // Delete is ignored while busy, and the view model gets a callback that
                        // resets dialogState to null.
                        val onDelete = remember(messenger, viewModel, busy) {
                            { item: OutboxItem ->
                                if (!busy.value) viewModel.deleteTransfer(item, messenger) { dialogState.value = null }
                            }
                        }
                        val onShare = remember(viewModel, context) {
                            { item: OutboxItem -> viewModel.shareTransfer(context, item) }
                        }
                        // Picking a transfer records it in the view model and clears any pending
                        // Inbox selection.
                        val onSelect = remember(viewModel) {
                            { item: OutboxItem ->
                                viewModel.selectTransfer(item)
                                dialogState.value = null
                            }
                        }
                        // The retry-failed and clear-completed actions are bound method references
                        // wrapped in remember, so OutboxList receives the same instances until
                        // viewModel changes.
                        OutboxList(
                            transfers,
                            onRetry,
                            onDelete,
                            onShare,
                            onSelect,
                            loading.value,
                            title.value,
                            remember(viewModel) { viewModel::retryFailed },
                            remember(viewModel) { viewModel::clearCompleted },
                            fallbackContent
                        )
                    }
                    else -> {}
                }
            }
            if (showDetailPane) {
                VerticalDivider()
                Column(
                    modifier = Modifier.Companion.weight(1f).fillMaxHeight()
                        .verticalScroll(rememberScrollState()).padding(16.dp)
                        .testTag("files_detail_pane"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Companion.Start
                ) {
                    // What the pane shows depends on both the tab and whether a file or transfer
                    // is present. For example, tab 1 with a null transfer falls through to the
                    // select-a-file prompt.
                    val currentFile = file
                    val currentTransfer = transfer
                    if (selectedTab.intValue == 0 && currentFile != null) {
                        // The title falls back from originalFileName to relativePath, and then to
                        // the generic string resource when both are null.
                        Text(
                            text = currentFile.originalFileName ?: currentFile.relativePath
                                ?: stringResource(R.string.files_file),
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Each wrapper binds one callback to the displayed file and is rebuilt
                        // when either the callback or the file changes, so a click acts on the
                        // file currently shown.
                        val itemAction = remember(onItemAction, currentFile) { { onItemAction(currentFile) } }
                        val itemClick = remember(onItemClick, currentFile) { { onItemClick(currentFile) } }
                        val transferAction = remember(onTransferAction, currentFile) { { onTransferAction(currentFile) } }
                        val fileAction = remember(onFileAction, currentFile) { { onFileAction(currentFile) } }
                        InboxFileItem(currentFile, itemAction, itemClick, transferAction, fileAction)
                    } else if (selectedTab.intValue == 1 && currentTransfer != null) {
                        Text(
                            text = currentTransfer.originalFileName
                                ?: currentTransfer.relativePath ?: stringResource(
                                    R.string.files_transfer_details
                                ), style = MaterialTheme.typography.titleLarge
                        )
                        OutboxDetailContent(transfer = currentTransfer)
                        // reuploadSelected takes no item, so it works from state held in the view
                        // model rather than from currentTransfer. The selection is cleared before
                        // the call.
                        val onReupload = remember(viewModel, context) {
                            {
                                dialogState.value = null
                                viewModel.reuploadSelected(context)
                            }
                        }
                        // The button is disabled when the transfer has no sourceUri.
                        TextButton(
                            onClick = onReupload,
                            enabled = currentTransfer.sourceUri != null,
                            content = { Text(stringResource(R.string.files_reupload)) }
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.files_select_file)
                        )
                    }
                    // The dismiss button appears only while a selection is held. remember with no
                    // keys keeps one lambda for as long as this part of the composition stays in
                    // place.
                    if (dialogState.value != null) {
                        val onDismiss = remember { { dialogState.value = null } }
                        TextButton(
                            onClick = onDismiss,
                            content = { Text(stringResource(R.string.files_dismiss)) }
                        )
                    }
                }
            }
        }
    }
}
