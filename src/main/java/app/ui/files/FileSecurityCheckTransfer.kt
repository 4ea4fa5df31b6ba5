// Kind 1 of FilesDeferredAction (FileSecurityCheck.kt), moved verbatim out of it so that kind 0 comes in:
// its constructor and its branch of invoke(). It needs a transfer view model that the app lacks
// (transfer.TransferViewModel, TransferTask, TransferStarting, model.transferKeyOf, a FileItem with a remoteId).
package app.ui.files

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.FileItem
import model.transferKeyOf
import transfer.TransferStarting
import transfer.TransferTask
import transfer.TransferViewModel

    constructor(
        item: FileItem,
        viewModel: TransferViewModel,
        showBusy: Boolean,
        onResult: Function2<*, *, *>,
    ) : this(1, item, viewModel, onResult, showBusy)

            else -> {
                val item = subject as FileItem
                val transferViewModel = viewModel as TransferViewModel
                val showBusy = flag
                // Nothing starts unless the item has a transfer key, a non-blank remote id and an
                // entry in the store; otherwise the call does nothing.
                if (transferKeyOf(item) != null) {
                    val remoteId = item.remoteId
                    if (remoteId != null && remoteId.isNotBlank() && transferViewModel.store.find(item) != null) {
                        // Timestamp is taken before any status change and handed to the task.
                        val startedAt = transferViewModel.startTimestamp()
                        // With showBusy only the busy flag is raised; otherwise the previous
                        // result is cleared and the status shows starting.
                        if (showBusy) {
                            transferViewModel.busy.value = true
                        } else {
                            transferViewModel.lastResult = null
                            transferViewModel.status.value = TransferStarting
                        }
                        // TransferTask is the coroutine body that runs the transfer.
                        transferViewModel.job = transferViewModel.viewModelScope.launch(
                            block = TransferTask(
                                transferViewModel,
                                item,
                                extra as Function2<*, *, *>,
                                startedAt,
                                null,
                                1,
                            ) as suspend CoroutineScope.() -> Unit,
                        )
                    }
                }
            }
