package app.ui.files

import androidx.lifecycle.viewModelScope
import app.async.BackgroundTaskLambda
import com.pritabex.app.data.db.OutboxItem
import kotlinx.coroutines.launch

/**
 * Cancels the outgoing transfer [item] while it is under way (the Outbox row's cancel button): the
 * slot "cancelTransfer:<id>" is claimed for the signed-in account and `BackgroundTaskLambda` case 19
 * runs the cancel in it ([FilesSuspendLambda], the first commit's [RepairCheckLambda] variant 0); a
 * failure shows that the cancellation could not be confirmed.
 */
fun FilesViewModel.cancelTransfer(item: OutboxItem) {
    val identity = currentIdentity() ?: return
    val request = beginAction(identity, "cancelTransfer:${item.fileRecordId}") ?: return
    viewModelScope.launch(block = BackgroundTaskLambda(this, request, item.fileRecordId, 19))
}

/** An Outbox row still queued or uploading: its remove button is the cancel. */
internal fun OutboxItem.isUnderWay(): Boolean = status == "uploading" || status == "queued"
