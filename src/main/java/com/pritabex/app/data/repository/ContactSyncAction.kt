package com.pritabex.app.data.repository

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * An outgoing transfer that belongs to a batch queued for a contact, as the Files cancel
 * (`app.ui.files.RepairCheckLambda` variant 0) asks about it: kind 1 tells whether [transferId] is
 * such a row and still unsent; kind 0 cancels that batch: its rows not yet sent and their outbox
 * copies are removed, so [BatchRepository.sendPendingBatches] no longer sends them.
 */
class ContactSyncAction(
    private val repository: BatchRepository,
    private val transferId: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val item = repository.outboxDao.getById(transferId)
        val bundleId = item?.takeIf { isUnsentContactRow(it) }?.bundleId
        if (kind == 1) return bundleId != null
        if (bundleId == null) return Unit
        for (row in repository.outboxDao.getByBundleId(bundleId)) {
            if (!isUnsentContactRow(row)) continue
            row.localPath?.let { File(it).delete() }
            repository.outboxDao.delete(row.fileRecordId)
        }
        return Unit
    }

    private fun isUnsentContactRow(row: com.pritabex.app.data.db.OutboxItem): Boolean =
        row.targetRecipientUserId != null && row.bundleId?.startsWith("batch:") == true &&
            row.status != "sent" && row.status != "delivered"
}
