package app.ui.files

import android.content.Context
import app.auth.AuthSessionSnapshot
import app.transfer.ForegroundTransferLease
import app.transfer.markShareTransferQueued
import com.pritabex.app.data.repository.DownloadTarget
import kotlin.jvm.internal.Ref

/** The names ForegroundSendJob gives its send body. */
object MessageId {
    /**
     * ForegroundSendJob's send: the own-device files queued in the outbox are uploaded under a
     * foreground service named [name] (as FileImportCoroutine's upload is); [phase] records the step
     * reached for the failure report, and the result shows under [holder]'s request. The last
     * argument is the continuation of the first commit's form.
     */
    class Encoder(
        private val viewModel: FilesViewModel,
        private val name: String,
        private val phase: Ref.ObjectRef<DownloadTarget>,
        private val context: Context,
        private val session: AuthSessionSnapshot,
        private val holder: ContactHolder,
        @Suppress("UNUSED_PARAMETER") next: Any?,
    ) : suspend () -> Any? {
        override suspend fun invoke(): Any? {
            val lease = Ref.ObjectRef<ForegroundTransferLease?>()
            runInForegroundService(StartSyncServiceAction(context, session, name, lease, viewModel), StopSyncServiceAction(context, lease)) {
                phase.element = DownloadTarget.Upload
                viewModel.fileRepository.sendPending(session)
            }
            viewModel.finishRequest(holder.actionScope) { viewModel._syncFlow.value = "Sent — delivery status is in Outbox" }
            return Unit
        }
    }
}

/** What a send left queued (its device offline) goes to the manual-transfer queue's next run. */
internal fun FilesViewModel.retryUpload() {
    appContext.markShareTransferQueued(true)
}
