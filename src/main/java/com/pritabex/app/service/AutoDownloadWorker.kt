/*
 * Background worker that does nothing unless a session exists and auto-download is enabled.
 * Otherwise it refreshes the inbox, loads pending downloads and downloads and decrypts each
 * downloadable item, showing progress per item. It then maps the result to success, retry or
 * failure for WorkManager.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.EncryptedSessionStore
import app.auth.validSession
import com.pritabex.app.data.repository.FileRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import app.transfer.TransferNotifier

@HiltWorker
class AutoDownloadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: FileRepository,
    private val tokenStore: EncryptedSessionStore,
    private val notificationCenter: TransferNotifier
) : CoroutineWorker(appContext, workerParams) {

    // The setting and the queue TaskAction case 26 reads and fills.
    val config = AutoDownloadConfig(tokenStore)
    val transfers = AutoDownloadQueue(appContext, tokenStore)

    override suspend fun doWork(): Result {
        // Returning success, not failure, keeps WorkManager from retrying while the feature is off
        // or signed out.
        if (!tokenStore.hasSession || !tokenStore.isAutoDownloadEnabled) {
            return Result.success()
        }
        val session = tokenStore.validSession() ?: return Result.success()

        fileRepository.refreshInbox(manual = false, session = session)
        var anyFailed = false
        val batchResult = fileRepository.loadPendingDownloads(session)
        // The check looks at received, but the loop walks downloadable. Received items with none
        // downloadable run the loop zero times and still succeed.
        if (batchResult.received.isEmpty()) return Result.success()

        for (item in batchResult.downloadable) {
            val downloadFailed = fileRepository.downloadAndDecrypt(
                session = session,
                item = item,
                notifyProgress = { progress -> notificationCenter.showDownloadProgress(item, progress) }
            )
            // A failed item sets the flag but does not stop the loop, so the remaining items are
            // still tried.
            if (downloadFailed) {
                anyFailed = true
            }
        }

        return if (!anyFailed) {
            Result.success()
        } else if (runAttemptCount < 2) {
            Result.retry()
        } else {
            Result.failure()
        }
    }
}
