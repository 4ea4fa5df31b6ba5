package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.FileRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import transfer.TransferState

@HiltWorker
class ManualTransferWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: FileRepository,
    private val batchRepository: BatchRepository,
    private val tokenStore: EncryptedSessionStore
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        @JvmField
        var transferState: TransferState? = null
    }

    override suspend fun doWork(): Result {
        return try {
            // When there is no current session the block yields null and the run ends as success.
            // The session is used only inside this block.
            tokenStore.withCurrentSession { session ->
                batchRepository.sendPendingBatches(session, fileRepository)
                // Then the own-device files left queued (their device was offline), as the listed
                // SuspendAction case 4 runs its file sync after resuming the batches.
                fileRepository.sendPending(tokenStore.currentAuthSession())
                Result.success()
            } ?: Result.success()
        } catch (e: ClipMismatchException) {
            Result.success()
        }
    }
}
