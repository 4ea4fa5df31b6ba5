/*
 * Worker that runs the manual transfer by handing itself to SuspendAction and returning its
 * outcome as the WorkManager Result. A ClipMismatchException ends the work as success, and any
 * other exception leaves doWork uncaught. The companion's transferState is one mutable static slot
 * shared by every instance of this worker.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.async.SuspendAction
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
    internal val fileRepository: FileRepository,
    internal val batchRepository: BatchRepository,
    private val tokenStore: EncryptedSessionStore
) : CoroutineWorker(appContext, workerParams) {

    /**
     * transferState starts null and is a single process-wide field, so every instance reads and
     * writes the same value.
     */
    companion object {
        @JvmField
        var transferState: TransferState? = null
    }

    override suspend fun doWork(): Result {
        return try {
            // The contact batches, then the own-device files left queued (their device was offline).
            SuspendAction(this, 4).run(null) as Result
        } catch (e: ClipMismatchException) {
            // Treating a clip mismatch as success means WorkManager neither retries this run nor
            // marks it failed.
            Result.success()
        }
    }
}
