package com.pritabex.app.data.repository

import android.content.Context
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.OutboxDao

/**
 * Multi-file manual transfers to contacts: batches queued in the outbox are sent through
 * [batches]; the work runs from ManualTransferWorker.
 */
class BatchRepository(
    val api: PritaBexApi,
    val manualE2e: ManualTransferE2eRepository,
    val outboxDao: OutboxDao,
    val tokenStore: EncryptedSessionStore,
    val batches: BatchRepository2,
    val files: FileEntry2,
    val clipboards: ClipboardRepository2,
    val context: Context,
) {
    val session: EncryptedSessionStore get() = tokenStore

    /** Processes an account's queued batches (TaskAction case 9). */
    val delegate = BatchProcessor(this)

    /** Sends every queued contact batch of the outbox; a batch that fails is marked failed and the rest go on. */
    suspend fun sendPendingBatches(session: Account, fileRepository: FileRepository? = null) {
        val pending = outboxDao.getPendingBatchItems().filter { it.bundleId != null && it.targetRecipientUserId != null }
        for ((bundleId, items) in pending.groupBy { it.bundleId!! }) {
            tokenStore.requireIdentity(session)
            try {
                batches.sendBatch(bundleId, items.first().targetRecipientUserId!!, items)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // The files the relay already holds stay sent, so a retry sends only the rest.
                items.filter { outboxDao.getById(it.fileRecordId)?.status != "sent" }.forEach { outboxDao.updateStatus(it.fileRecordId, "failed", 0) }
            }
        }
    }

    companion object
}
