package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException

/** Told how many batch rows of the outbox are still waiting to be sent. */
fun interface OutboxListener {
    fun onPending(count: Int)
}

/** The manual outbox's queued batches, sent from their copies in the outbox directory. */
object OutboxStore {
    /**
     * Sends the queued contact batches among [items] whose copies are still in [dir], one batch at a
     * time through [upload], telling [progress] after each; the number of [items] left unsent.
     */
    suspend fun write(dir: File, items: List<*>, progress: OutboxProgressCallback, upload: OutboxUploadTask): Int {
        val queued = items.filterIsInstance<OutboxItem>().filter { item ->
            item.bundleId != null && item.targetRecipientUserId != null &&
                item.localPath?.let { File(dir, File(it).name).isFile } == true
        }
        var sent = 0
        for ((bundleId, batch) in queued.groupBy { it.bundleId!! }) {
            if (upload(bundleId, batch)) sent += batch.size
            progress()
        }
        return items.size - sent
    }
}

/** Kind 5: tells [listener] how many batch rows of the outbox are still pending. */
class OutboxProgressCallback(
    private val repository: BatchRepository,
    private val listener: OutboxListener,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (kind) {
            5 -> listener.onPending(repository.outboxDao.getPendingBatchItems().size)
            else -> throw IllegalStateException("OutboxProgressCallback has no kind $kind")
        }
    }
}

/**
 * Kind 3: sends one queued batch through BatchRepository2.sendBatch (for OutboxStore.write and
 * BatchRepository.sendPendingBatches); a batch that fails is marked failed (the rows the relay already holds stay sent).
 */
class OutboxUploadTask(
    private val repository: BatchRepository,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (String, List<OutboxItem>) -> Boolean {
    override suspend fun invoke(bundleId: String, items: List<OutboxItem>): Boolean = when (kind) {
        3 -> try {
            repository.batches.sendBatch(bundleId, items.first().targetRecipientUserId!!, items)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val outboxDao = repository.outboxDao
            items.filter { outboxDao.getById(it.fileRecordId)?.status != "sent" }.forEach { outboxDao.updateStatus(it.fileRecordId, "failed", 0) }
            false
        }
        else -> throw IllegalStateException("OutboxUploadTask has no kind $kind")
    }
}
