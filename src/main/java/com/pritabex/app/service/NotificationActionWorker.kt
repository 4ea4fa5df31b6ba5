package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.auth.validSession
import app.transfer.TransferNotifier
import com.pritabex.app.data.repository.FileRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking

/** Runs a transfer notification's button: saves the incoming file, or sends the outgoing one again. */
@HiltWorker
class NotificationActionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted val workerParams: WorkerParameters,
    private val fileRepository: FileRepository,
    private val notificationCenter: TransferNotifier,
    private val tokenStore: EncryptedSessionStore,
) : CoroutineWorker(appContext, workerParams) {

    /** Runs an action on this worker's transfer (TaskAction case 27). */
    val actionHandler: NotificationActionHandler
        get() = NotificationActionHandler(applicationContext, inputData.getString("transfer_id"))

    override suspend fun doWork(): Result {
        inputData.getString("action") ?: return Result.failure()
        val transferId = inputData.getString("transfer_id") ?: return Result.failure()
        // Signed out in the meantime: nothing is left to do.
        val session = tokenStore.validSession() ?: return Result.success()
        val done = runAction(isSave, transferId, session)
        // As with the other workers, attempts 0 and 1 retry and a third failed run gives up with
        // a problem notification.
        return when {
            done -> Result.success()
            runAttemptCount < 2 -> Result.retry()
            else -> {
                failureReporter.report(transferId)
                Result.failure()
            }
        }
    }

    private val isSave: Boolean
        get() = inputData.getString("action").let { it == "com.pritabex.app.action.SAVE_FILE" || it == "com.pritabex.app.action.ALLOW_MOBILE_DATA_AND_SAVE" }

    /** Runs this worker's action to its end (DeferredTask kind 18): true when it is done or nothing is left to do. */
    val actionRunner: PendingActionRunner
        get() = PendingActionRunner {
            runBlocking {
                val transferId = inputData.getString("transfer_id")
                val session = tokenStore.validSession()
                if (transferId == null) false else session == null || runAction(isSave, transferId, session)
            }
        }

    /** Posts the failure notice of this worker's action (DeferredTask kind 18). */
    val failureReporter: ActionFailureReporter
        get() = ActionFailureReporter { transferId ->
            if (isSave) notificationCenter.notifySaveFailed(transferId) else notificationCenter.notifySendFailed(transferId)
        }

    /** Saves or resends [transferId]; a session that changed meanwhile leaves nothing to do (true). */
    private suspend fun runAction(save: Boolean, transferId: String, session: AuthSessionSnapshot): Boolean =
        try {
            if (save) {
                notificationCenter.saveIncomingFile(fileRepository.runIoBlock(transferId, session), transferId)
            } else {
                fileRepository.retry(transferId).getOrThrow()
                notificationCenter.cancelTransferNotification(transferId)
            }
            true
        } catch (e: ClipMismatchException) {
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
}

fun interface PendingActionRunner {
    fun runPending(): Boolean
}

fun interface ActionFailureReporter {
    fun report(transferId: String)
}
