/*
 * Runs an approval submission as a suspend lambda. It submits on the IO dispatcher, marks the
 * shared submitted ref, launches state step 2, syncs the request's device, launches step 3 and
 * finally refreshes, each step waiting for the one before it.
 */
package app.ui.files

import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.TransferSuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OutboxSubmitLambda(
    private val presenter: FilesViewModel,
    private val request: ApprovalResult,
    private val note: String,
    private val submitted: Ref.BooleanRef,
    private val actionScope: ActionScope,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Submit the approval on the IO dispatcher
        withContext(
            Dispatchers.IO,
            TransferSuspendLambda(
                presenter.ownFileApproval,
                request,
                note,
            ),
        )
        // This is set only after the IO call returns, so a thrown submission leaves the caller's
        // shared flag false.
        submitted.element = true
        presenter.launchAction(
            actionScope,
            FilesStateLambda(
                presenter,
                2,
            ),
        )
        // getOrThrow turns a failed sync into an exception, which skips step 3 and the refresh.
        presenter.fileRepository.syncDeviceSafely(
            request.device,
        ).getOrThrow()
        presenter.launchAction(
            actionScope,
            FilesStateLambda(
                presenter,
                3,
            ),
        )
        presenter.refresh(
            false,
        )
    }
}
