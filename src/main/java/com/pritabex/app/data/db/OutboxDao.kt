/*
 * Reads and writes outbox_items, the rows of outgoing transfers. A row with locallyDismissed set
 * stays stored but is hidden from the visible-list reads, which filter on locallyDismissed = 0.
 * Status is plain text: queued and uploading are active, while delivered, failed, canceled and
 * expired are finished, and the ACTIVE and TERMINAL sets at the end mirror those lists for the
 * Kotlin helpers. Batch rows are told apart by the state prefix in bundleId. The @Transaction
 * methods with Kotlin bodies read and then write inside one transaction, so a check and the write
 * that depends on it see the same data.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Outgoing files. Batch members carry their batch state in bundleId:
 * 'batch:<state>:<bundleId>:<batchId>:<attempt>', a fresh admission ending in ':fresh'.
 */
@Dao
interface OutboxDao {
    /**
     * Visible rows, newest first by uploadedAtUtc compared as text; rows with a null uploadedAtUtc
     * come last, since SQLite sorts NULL lowest.
     */
    @Query("SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC")
    suspend fun getAll(): List<OutboxItem>

    /**
     * Same rows as getAll, as a Flow that Room re-queries and emits again whenever outbox_items
     * changes.
     */
    @Query("SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC")
    fun observeAll(): Flow<List<OutboxItem>>

    @Query("SELECT * FROM outbox_items")
    suspend fun getAllIncludingDismissed(): List<OutboxItem>

    /**
     * Not suspend: this and the next two calls run on the calling thread and block it until SQLite
     * answers; hidden rows are included.
     */
    @Query("SELECT * FROM outbox_items")
    fun getAllForSessionExit(): List<OutboxItem>

    @Query("SELECT * FROM outbox_items WHERE fileRecordId = :id")
    fun getByIdForSessionExit(id: String): OutboxItem?

    @Query("UPDATE outbox_items SET localPath = :batchId, status = 'failed', errorMessage = :reason, locallyDismissed = 1 WHERE fileRecordId = :fileRecordId")
    fun quarantineForSessionExit(fileRecordId: String, batchId: String?, reason: String): Int

    @Query("UPDATE outbox_items SET localPath = :bundleId, status = 'failed', errorMessage = :reason, locallyDismissed = 1 WHERE fileRecordId = :fileRecordId")
    suspend fun quarantineBatchItem(fileRecordId: String, bundleId: String, reason: String)

    /**
     * Visible rows that still have a local file and are queued or uploading, oldest uploadedAtUtc
     * first.
     */
    @Query("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND localPath IS NOT NULL AND status IN ('queued', 'uploading') ORDER BY uploadedAtUtc ASC")
    suspend fun getPending(): List<OutboxItem>

    /**
     * Visible batch rows whose bundleId prefix names one of these four states; rows whose prefix
     * names any other batch state are left out.
     */
    @Query("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND (bundleId LIKE 'batch:pending:%' OR bundleId LIKE 'batch:ready:%' OR bundleId LIKE 'batch:canceling:%' OR bundleId LIKE 'batch:failing:%') ORDER BY uploadedAtUtc ASC")
    suspend fun getPendingBatchItems(): List<OutboxItem>

    /**
     * Every batch row whatever its state, hidden rows too; getVisibleBatchNamespaceItems below
     * drops the hidden ones.
     */
    @Query("SELECT * FROM outbox_items WHERE bundleId LIKE 'batch:%'")
    suspend fun getAllBatchItems(): List<OutboxItem>

    @Query("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND bundleId LIKE 'batch:%'")
    suspend fun getVisibleBatchNamespaceItems(): List<OutboxItem>

    /**
     * Exact match on the whole bundleId, so for a batch row the state prefix has to match as well.
     */
    @Query("SELECT * FROM outbox_items WHERE bundleId = :bundleId ORDER BY uploadedAtUtc ASC")
    suspend fun getByBundleId(bundleId: String): List<OutboxItem>

    @Query("SELECT * FROM outbox_items WHERE fileRecordId = :id")
    suspend fun getById(id: String): OutboxItem?

    @Query("SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL")
    suspend fun getLocalPaths(): List<String>

    /**
     * Files of failed, canceled or expired rows, hidden or not; delivered rows are not in the
     * list.
     */
    @Query("SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL AND status IN ('failed', 'canceled', 'expired')")
    suspend fun getTerminalLocalPaths(): List<String>

    /**
     * At most 100 visible sent rows aimed at a chosen device or user, oldest first; rows beyond
     * the first 100 are not returned.
     */
    @Query("SELECT fileRecordId FROM outbox_items WHERE locallyDismissed = 0 AND status = 'sent' AND (targetDeviceId IS NOT NULL OR targetRecipientUserId IS NOT NULL) ORDER BY uploadedAtUtc ASC LIMIT 100")
    suspend fun getSentManualTransferIds(): List<String>

    /**
     * Sent to that device but with no delivery time yet; countWaitingForDevice counts exactly the
     * same rows.
     */
    @Query("SELECT fileRecordId FROM outbox_items WHERE targetDeviceId = :deviceId AND status = 'sent' AND deliveredAtUtc IS NULL")
    suspend fun getWaitingTransferIds(deviceId: String): List<String>

    @Query("SELECT COUNT(*) FROM outbox_items WHERE targetDeviceId = :deviceId AND status = 'sent' AND deliveredAtUtc IS NULL")
    suspend fun countWaitingForDevice(deviceId: String): Int

    /**
     * Inserts, or overwrites every column of the row with the same fileRecordId; upsertRow does
     * the same.
     */
    @Upsert
    suspend fun upsert(item: OutboxItem)

    @Upsert
    suspend fun upsertAll(items: List<OutboxItem>)

    @Upsert
    suspend fun upsertRow(item: OutboxItem)

    @Query("UPDATE outbox_items SET localPath = NULL WHERE fileRecordId = :id")
    suspend fun clearLocalPath(id: String): Int

    /**
     * Marks visible sent rows expired once expiresAtUtc is at or before the argument; the
     * comparison is on text, so it orders times only when both sides use the same fixed-width
     * format.
     */
    @Query("UPDATE outbox_items SET status = 'expired' WHERE locallyDismissed = 0 AND status = 'sent' AND expiresAtUtc IS NOT NULL AND expiresAtUtc <= :id")
    suspend fun markExpiredByExpiry(id: String)

    @Query("DELETE FROM outbox_items WHERE fileRecordId = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM outbox_items WHERE bundleId = :bundleId")
    suspend fun deleteBundle(bundleId: String)

    @Query("DELETE FROM outbox_items")
    suspend fun deleteAll()

    /**
     * Drops every row with no local file, whatever its status, hidden or not.
     */
    @Query("DELETE FROM outbox_items WHERE localPath IS NULL")
    suspend fun deleteRemoteHistory()

    /**
     * Hides every finished row; rows already hidden are rewritten with the same value.
     */
    @Query("UPDATE outbox_items SET locallyDismissed = 1 WHERE status IN ('delivered', 'failed', 'canceled', 'expired')")
    suspend fun dismissTerminalHistory()

    @Query("UPDATE outbox_items SET bundleId = :newBundleId WHERE bundleId = :id")
    suspend fun replaceBundleId(id: String, newBundleId: String)

    @Query("UPDATE outbox_items SET status = :status, ackCount = :progressPercent WHERE fileRecordId = :bundleId")
    suspend fun updateStatus(bundleId: String, status: String, progressPercent: Int)

    @Query("UPDATE outbox_items SET status = :status, progressPercent = :progressPercent, errorMessage = :batchId WHERE fileRecordId = :bundleId")
    suspend fun updateTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String)

    @Query("UPDATE outbox_items SET status = :status, progressPercent = :progressPercent, errorMessage = :batchId WHERE bundleId = :bundleId")
    suspend fun updateBundleTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String)

    /**
     * Only visible rows of the bundle that are still queued or uploading take the new text;
     * finished rows keep theirs.
     */
    @Query("UPDATE outbox_items SET errorMessage = :newError WHERE bundleId = :itemId AND locallyDismissed = 0 AND status IN ('queued', 'uploading')")
    suspend fun updateBatchHoldMessage(itemId: String, newError: String)

    /**
     * Returns how many rows lost their error text; a row whose error is not in the list, or whose
     * bundleId ends in another attempt number, keeps it, and an empty list clears nothing.
     */
    @Query("UPDATE outbox_items SET errorMessage = NULL WHERE errorMessage IN (:ids) AND (bundleId LIKE 'batch:%:' || :triggerId || ':%' || :newError || ':' || :attempt OR bundleId = 'batch:pending:' || :triggerId || ':' || :newError || ':' || :attempt || ':fresh') AND locallyDismissed = 0 AND status IN ('queued', 'uploading')")
    suspend fun clearBatchHoldMessage(triggerId: String, newError: String, attempt: Int, ids: List<String>): Int

    /**
     * Keeps the stronger of the stored and the new outcome, ranked accepted 3, ambiguous 2,
     * definitively_rejected 1, anything else 0; e.g. stored ambiguous with new
     * definitively_rejected stays ambiguous, with new accepted becomes accepted, and an equal rank
     * keeps the stored text.
     */
    @Query("UPDATE outbox_items SET relayOutcome = CASE WHEN CASE :relayOutcome WHEN 'accepted' THEN 3 WHEN 'ambiguous' THEN 2 WHEN 'definitively_rejected' THEN 1 ELSE 0 END > CASE relayOutcome WHEN 'accepted' THEN 3 WHEN 'ambiguous' THEN 2 WHEN 'definitively_rejected' THEN 1 ELSE 0 END THEN :relayOutcome ELSE relayOutcome END WHERE fileRecordId = :queueItemId")
    suspend fun mergeRelayOutcome(queueItemId: String, relayOutcome: String)

    /**
     * Overwrites any stored outcome except accepted, so unlike mergeRelayOutcome it can lower
     * ambiguous to definitively_rejected; once accepted, the row keeps that value.
     */
    @Query("UPDATE outbox_items SET relayOutcome = :relayOutcome WHERE fileRecordId = :queueItemId AND relayOutcome != 'accepted'")
    suspend fun resolveInFlightRelayOutcome(queueItemId: String, relayOutcome: String)

    // The batch transactions below are Room @Transaction methods whose bodies lived in this
    // interface. The tree holds only their callers in OutboxDaoImpl and their coroutine frames in
    // app.data.dao, not what they do; those the repositories call have their bodies, the others
    // say so when run.

    @Transaction
    suspend fun applyBatchManifestV2(bundleId: String, batchId: String, attempt: Int, itemIds: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun applyRecoveredBatchHistory(bundleId: String, visibleManifest: List<String>, hiddenManifest: List<String>, targetIds: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun clearBatchHoldIfCurrent(bundleId: String, holdBundleId: String, attempt: Int, ids: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun consumeFreshBatchAdmission(bundleId: String, freshError: String, attempt: Int, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun deleteFreshCanceledBatch(bundleId: String, ids: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    /** Hides the finished rows (delivered, failed, canceled, expired); the number hidden. */
    @Transaction
    suspend fun dismissCompletedHistory(): Int {
        // getAll already skips hidden rows, so the count covers only rows this call newly hides,
        // and the transaction keeps the count and the update on the same rows.
        val count = getAll().count { it.status in TERMINAL }
        dismissTerminalHistory()
        return count
    }

    @Transaction
    suspend fun mergeBatchRelayOutcomes(outcomes: List<String>, bundleId: String, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun recoverTerminalBatch(bundleId: String, newError: String, newState: List<String>, visible: Boolean, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun replaceItemIfBundleMatches(bundleId: String, staleError: String, item: OutboxItem): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    /**
     * Puts [item] in place of a single transfer that is still queued or uploading with the error
     * text [errorMsg] ("" for none); false, and nothing written, when that row was removed or moved on.
     */
    @Transaction
    suspend fun replaceQueuedSingleTransfer(oldFileRecordId: String, errorMsg: String, item: OutboxItem): Boolean {
        val old = getById(oldFileRecordId) ?: return false
        // orEmpty() makes a null error equal to ""; e.g. a queued row with no error passes for
        // errorMsg "", while errorMsg "x" returns false.
        if (old.locallyDismissed || old.status !in ACTIVE || old.errorMessage.orEmpty() != errorMsg) return false
        // Delete first because item may carry another fileRecordId; an upsert alone would then add
        // a row and leave the old one in place.
        delete(oldFileRecordId)
        upsert(item)
        return true
    }

    @Transaction
    suspend fun requestBatchCancellation(bundleId: String, staleError: String, receiveChannel: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun restartRejectedBatch(bundleId: String, ids: List<String>, runningState: List<String>, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)

    @Transaction
    suspend fun transitionBundleState(oldBundleId: String, argsJson: String, attempt: Int, methodName: String, newState: Int, newBundleId: String): Int =
        throw UnsupportedOperationException(MISSING_BODY)

    /** Records upload progress on a row that is still queued or uploading, which it marks uploading. */
    @Transaction
    suspend fun updateActiveTransferProgress(fileRecordId: String, progressPercent: Int) {
        val item = getById(fileRecordId) ?: return
        // A hidden row, or one past uploading, keeps its state, so progress reported after it
        // finished cannot turn it back to uploading; e.g. 40 on a queued row stores uploading at
        // 40.
        if (!item.locallyDismissed && item.status in ACTIVE) upsert(item.copy(status = "uploading", progressPercent = progressPercent))
    }

    @Transaction
    suspend fun updateBatchHoldIfCurrent(bundleId: String, currentError: String, block: () -> Unit): Boolean =
        throw UnsupportedOperationException(MISSING_BODY)
}

private const val MISSING_BODY = "outbox batch transaction: its body is not in the tree"
/**
 * Must list the same statuses as the 'queued', 'uploading' filters in the SQL above.
 */
private val ACTIVE = setOf("queued", "uploading")
/**
 * Must match the status list in dismissTerminalHistory, or the count from dismissCompletedHistory
 * stops matching the rows it hides.
 */
private val TERMINAL = setOf("delivered", "failed", "canceled", "expired")
