package com.pritabex.app.data.repository

import android.content.Context
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Multi-file manual transfers to contacts: batches queued in the outbox are sent through
 * [batches]; the work runs from ManualTransferWorker, which also uploads the files that
 * [runBatchStaging] stages for an own device.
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

    /** Makes clipboard selections current ([SwitchedRepositoryTask]). */
    @JvmField val selectionHandler = SelectionHandler(this)

    /** Where the queued batches are sent from ([SwitchedRepositoryTask] case 0 reloads it). */
    @JvmField val batchSource = BatchSource(context)

    /** Sends every queued contact batch of the outbox; a batch that fails is marked failed and the rest go on. */
    suspend fun sendPendingBatches(session: Account, fileRepository: FileRepository? = null) {
        val pending = outboxDao.getPendingBatchItems().filter { it.bundleId != null && it.targetRecipientUserId != null }
        for ((bundleId, items) in pending.groupBy { it.bundleId!! }) {
            tokenStore.requireIdentity(session)
            // A failed batch is marked failed but for the files the relay already holds, so a retry sends only the rest.
            OutboxUploadTask(this, null, 3)(bundleId, items)
        }
    }

    /**
     * Stages several files picked for the own device [deviceId] (StageSharedFiles) as one batch
     * ([prepareBatch]): each is copied into the manual outbox, and once all are copied they are
     * queued together for ManualTransferWorker, which uploads them. A file that cannot be copied
     * fails the staging and leaves nothing queued. Gives the batch's rows.
     */
    suspend fun runBatchStaging(items: List<StagedFile>, deviceId: String, deviceName: String?, session: Account): Result<List<OutboxItem>> = runCatching {
        val selected = items.map { item -> SelectedFile(item.displayName, null) { item.openStream() as InputStream } }
        val repository = BatchTransferRepository(context, tokenStore, outboxDao, api)
        val clientBatchId = withContext(Dispatchers.IO) {
            prepareBatch(AccountScope(session), session, repository, selected, deviceId, deviceName.orEmpty())
        }
        outboxDao.getByBundleId(OutboxBatch(items.size, 16, "pending", session.id, clientBatchId, null).batchKey)
    }

    companion object
}
