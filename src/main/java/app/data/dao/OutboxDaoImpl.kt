package app.data.dao

import android.os.CancellationSignal
import app.util.PlatformLabels
import app.cache.FutureAwaiter
import app.data.support.ClipboardSupport
import app.data.helper.InsertAdapter
import app.data.helper.UpdateAdapter
import app.data.helper.UpsertRowTask
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import app.flow.ClipboardFlow

/**
 * Reads and writes the outbox_items table. Suspending members hand their work to shared helpers.
 * The three ForSessionExit members run synchronously on the calling thread instead.
 */
class OutboxDaoImpl(val database: AppDatabase_Impl) : OutboxDao {

    // Shared statements, named after the statement kind each one is built with
    val statementKind11 = OutboxStatement(database, 11)
    val statementKind12 = OutboxStatement(database, 12)
    val statementKind13 = OutboxStatement(database, 13)
    val statementKind14 = OutboxStatement(database, 14)
    /**
     * Used by quarantineForSessionExit. Its statement takes three bound values, in the order
     * batchId, reason, fileRecordId.
     */
    val localPathAdapter = OutboxStatement(database, 15)
    val statementKind16 = OutboxStatement(database, 16)
    val statementKind17 = OutboxStatement(database, 17)
    val statementKind18 = OutboxStatement(database, 18)
    val statementKind19 = OutboxStatement(database, 19)
    val statementKind5 = OutboxStatement(database, 5)
    val statementKind6 = OutboxStatement(database, 6)
    val statementKind7 = OutboxStatement(database, 7)
    val statementKind8 = OutboxStatement(database, 8)
    val statementKind9 = OutboxStatement(database, 9)
    val statementKind10 = OutboxStatement(database, 10)
    val upsertAdapter = io.sentry.internal.debugmeta.c_2(InsertAdapter(database, 15), UpdateAdapter(database, 7))

    override suspend fun applyBatchManifestV2(
        bundleId: String, batchId: String, attempt: Int, itemIds: List<String>,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, CachedWriteState(this, bundleId, batchId, attempt, itemIds, block, 0))
    }

    override suspend fun applyRecoveredBatchHistory(
        bundleId: String, visibleManifest: List<String>, hiddenManifest: List<String>,
        targetIds: List<String>, block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, ActionScope(this, bundleId, visibleManifest, hiddenManifest, targetIds, block, 1))
    }

    override suspend fun clearBatchHoldIfCurrent(
        bundleId: String, holdBundleId: String, attempt: Int,
        ids: List<String>, block: () -> Unit
    ): Boolean {
        // This uses the same task type as applyBatchManifestV2. Only the trailing 1 versus 0 tells
        // the two calls apart.
        return androidx.room.c0.a(database, CachedWriteState(this, bundleId, holdBundleId, attempt, ids, block, 1))
    }

    override suspend fun clearBatchHoldMessage(
        triggerId: String, newError: String, attempt: Int, ids: List<String>
    ): Boolean {
        return ClipboardSupport.executeSuspendingTransaction(database, OutboxErrorClearTask(this, ids, triggerId, newError, attempt))
    }

    override suspend fun clearLocalPath(id: String): Boolean {
        // SessionUpdater is shared with deleteBundle, markExpiredByExpiry and delete. The trailing
        // number is what tells these four calls apart, so no two may pass the same value.
        return ClipboardSupport.executeSuspendingTransaction(database, SessionUpdater(this, id, 1))
    }

    override suspend fun consumeFreshBatchAdmission(
        bundleId: String, freshError: String, attempt: Int,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, OutboxWriteAction(this, bundleId, freshError, attempt, block))
    }

    override suspend fun countWaitingForDevice(deviceId: String): Int {
        // This filter is shared with getWaitingTransferIds. Change both together, or the count and
        // the id list will disagree.
        val sqLiteStatement = androidx.room.f0.h(1, "SELECT COUNT(*) FROM outbox_items WHERE targetDeviceId = ? AND status = 'sent' AND deliveredAtUtc IS NULL")
        sqLiteStatement.m(1, deviceId)
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 10))
    }

    override suspend fun delete(id: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SessionUpdater(this, id, 3))
    }

    override suspend fun deleteAll() {
        // deleteRemoteHistory and dismissTerminalHistory use the same task type. Only the trailing
        // 0, 1 or 2 separates the three.
        ClipboardSupport.executeSuspendingTransaction(database, ClearTableCallable(this, 0))
    }

    override suspend fun deleteBundle(bundleId: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SessionUpdater(this, bundleId, 0))
    }

    override suspend fun deleteFreshCanceledBatch(
        bundleId: String, ids: List<String>,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, ContinuationLambda(this, bundleId, ids, block))
    }

    override suspend fun deleteRemoteHistory() {
        ClipboardSupport.executeSuspendingTransaction(database, ClearTableCallable(this, 1))
    }

    override suspend fun dismissCompletedHistory(): Int {
        return androidx.room.c0.a(database, androidx.compose.foundation.contextmenu.c_2(this, 5))
    }

    override suspend fun dismissTerminalHistory() {
        ClipboardSupport.executeSuspendingTransaction(database, ClearTableCallable(this, 2))
    }

    override suspend fun getAll(): List<OutboxItem> {
        // Dismissed rows are hidden and the newest upload comes first. SQLite sorts NULL as
        // smallest, so rows with no uploadedAtUtc come last here. observeAll uses the same query
        // text, so keep the two identical.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 0))
    }

    override suspend fun getAllBatchItems(): List<OutboxItem> {
        // This includes dismissed rows, unlike getVisibleBatchNamespaceItems. LIKE does prefix
        // matching here, and SQLite's LIKE ignores ASCII case by default.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE bundleId LIKE 'batch:%'")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 6))
    }

    /**
     * This is a blocking read for session exit. The assert makes Room throw if it is called inside
     * a suspending transaction, where blocking on the database could deadlock.
     */
    override fun getAllForSessionExit(): List<OutboxItem> {
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items")
        database.assertNotSuspendingTransaction()
        val cursor = FutureAwaiter.L(database, sqLiteStatement, false)
        try {
            val fileRecordIdIndex = PlatformLabels.F(cursor, "fileRecordId")
            val relativePathIndex = PlatformLabels.F(cursor, "relativePath")
            val originalFileNameIndex = PlatformLabels.F(cursor, "originalFileName")
            val sizeBytesIndex = PlatformLabels.F(cursor, "sizeBytes")
            val uploadedAtUtcIndex = PlatformLabels.F(cursor, "uploadedAtUtc")
            val ackCountIndex = PlatformLabels.F(cursor, "ackCount")
            val deviceCountIndex = PlatformLabels.F(cursor, "deviceCount")
            val statusIndex = PlatformLabels.F(cursor, "status")
            val bundleIdIndex = PlatformLabels.F(cursor, "bundleId")
            val targetDeviceIdIndex = PlatformLabels.F(cursor, "targetDeviceId")
            val targetRecipientUserIdIndex = PlatformLabels.F(cursor, "targetRecipientUserId")
            val localPathIndex = PlatformLabels.F(cursor, "localPath")
            val progressPercentIndex = PlatformLabels.F(cursor, "progressPercent")
            val errorMessageIndex = PlatformLabels.F(cursor, "errorMessage")
            val targetDeviceNameIndex = PlatformLabels.F(cursor, "targetDeviceName")
            val deliveredAtUtcIndex = PlatformLabels.F(cursor, "deliveredAtUtc")
            val sourceUriIndex = PlatformLabels.F(cursor, "sourceUri")
            val locallyDismissedIndex = PlatformLabels.F(cursor, "locallyDismissed")
            val expiresAtUtcIndex = PlatformLabels.F(cursor, "expiresAtUtc")
            val relayOutcomeIndex = PlatformLabels.F(cursor, "relayOutcome")
            // The list is presized to the row count. An empty table yields an empty list, never
            // null.
            val arrayList = ArrayList<OutboxItem>(cursor.count)
            while (cursor.moveToNext()) {
                // fileRecordId, status, sizeBytes and the integer columns are read without a null
                // check. All other columns map SQL NULL to Kotlin null.
                val string = cursor.getString(fileRecordIdIndex)
                val string2 = if (cursor.isNull(relativePathIndex)) null else cursor.getString(relativePathIndex)
                val string3 = if (cursor.isNull(originalFileNameIndex)) null else cursor.getString(originalFileNameIndex)
                val iLongValue = cursor.getLong(sizeBytesIndex)
                val string4 = if (cursor.isNull(uploadedAtUtcIndex)) null else cursor.getString(uploadedAtUtcIndex)
                val iInt = cursor.getInt(ackCountIndex)
                val iInt2 = cursor.getInt(deviceCountIndex)
                val string5 = cursor.getString(statusIndex)
                val string6 = if (cursor.isNull(bundleIdIndex)) null else cursor.getString(bundleIdIndex)
                val string7 = if (cursor.isNull(targetDeviceIdIndex)) null else cursor.getString(targetDeviceIdIndex)
                val string8 = if (cursor.isNull(targetRecipientUserIdIndex)) null else cursor.getString(targetRecipientUserIdIndex)
                val string9 = if (cursor.isNull(localPathIndex)) null else cursor.getString(localPathIndex)
                val iInt3 = cursor.getInt(progressPercentIndex)
                val string10 = if (cursor.isNull(errorMessageIndex)) null else cursor.getString(errorMessageIndex)
                val string11 = if (cursor.isNull(targetDeviceNameIndex)) null else cursor.getString(targetDeviceNameIndex)
                val string12 = if (cursor.isNull(deliveredAtUtcIndex)) null else cursor.getString(deliveredAtUtcIndex)
                val string13 = if (cursor.isNull(sourceUriIndex)) null else cursor.getString(sourceUriIndex)
                // locallyDismissed is stored as an integer, and any non-zero value maps to true.
                // For example, both 1 and 2 become true.
                val iInt4 = cursor.getInt(locallyDismissedIndex)
                val string14 = if (cursor.isNull(expiresAtUtcIndex)) null else cursor.getString(expiresAtUtcIndex)
                // Arguments are positional and must follow OutboxItem's constructor order.
                // getByIdForSessionExit builds the item the same way and must change with it.
                arrayList.add(OutboxItem(string, string2, string3, iLongValue, string4, iInt, iInt2, string5, string6, string7, string8, string9, iInt3, string10, string11, string12, string13, iInt4 != 0, string14, cursor.getString(relayOutcomeIndex)))
            }
            return arrayList
        } finally {
            // This runs on both normal return and exception, so the cursor is closed even when a
            // read throws.
            cursor.close()
            sqLiteStatement.i()
        }
    }

    override suspend fun getAllIncludingDismissed(): List<OutboxItem> {
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 7))
    }

    override suspend fun getByBundleId(bundleId: String): List<OutboxItem> {
        val sqLiteStatement = androidx.room.f0.h(1, "SELECT * FROM outbox_items WHERE bundleId = ? ORDER BY uploadedAtUtc ASC")
        sqLiteStatement.m(1, bundleId)
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 9))
    }

    override suspend fun getById(id: String): OutboxItem? {
        val sqLiteStatement = androidx.room.f0.h(1, "SELECT * FROM outbox_items WHERE fileRecordId = ?")
        sqLiteStatement.m(1, id)
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 2))
    }

    override fun getByIdForSessionExit(id: String): OutboxItem? {
        val sqLiteStatement = androidx.room.f0.h(1, "SELECT * FROM outbox_items WHERE fileRecordId = ?")
        sqLiteStatement.m(1, id)
        database.assertNotSuspendingTransaction()
        val cursor = FutureAwaiter.L(database, sqLiteStatement, false)
        try {
            val fileRecordIdIndex = PlatformLabels.F(cursor, "fileRecordId")
            val relativePathIndex = PlatformLabels.F(cursor, "relativePath")
            val originalFileNameIndex = PlatformLabels.F(cursor, "originalFileName")
            val sizeBytesIndex = PlatformLabels.F(cursor, "sizeBytes")
            val uploadedAtUtcIndex = PlatformLabels.F(cursor, "uploadedAtUtc")
            val ackCountIndex = PlatformLabels.F(cursor, "ackCount")
            val deviceCountIndex = PlatformLabels.F(cursor, "deviceCount")
            val statusIndex = PlatformLabels.F(cursor, "status")
            val bundleIdIndex = PlatformLabels.F(cursor, "bundleId")
            val targetDeviceIdIndex = PlatformLabels.F(cursor, "targetDeviceId")
            val targetRecipientUserIdIndex = PlatformLabels.F(cursor, "targetRecipientUserId")
            val localPathIndex = PlatformLabels.F(cursor, "localPath")
            val progressPercentIndex = PlatformLabels.F(cursor, "progressPercent")
            val errorMessageIndex = PlatformLabels.F(cursor, "errorMessage")
            val targetDeviceNameIndex = PlatformLabels.F(cursor, "targetDeviceName")
            val deliveredAtUtcIndex = PlatformLabels.F(cursor, "deliveredAtUtc")
            val sourceUriIndex = PlatformLabels.F(cursor, "sourceUri")
            val locallyDismissedIndex = PlatformLabels.F(cursor, "locallyDismissed")
            val expiresAtUtcIndex = PlatformLabels.F(cursor, "expiresAtUtc")
            val relayOutcomeIndex = PlatformLabels.F(cursor, "relayOutcome")
            // moveToFirst is false on an empty result, so an unknown id returns null. Only the
            // first row is read, and any later rows are ignored.
            return if (cursor.moveToFirst()) {
                val string = cursor.getString(fileRecordIdIndex)
                val string2 = if (cursor.isNull(relativePathIndex)) null else cursor.getString(relativePathIndex)
                val string3 = if (cursor.isNull(originalFileNameIndex)) null else cursor.getString(originalFileNameIndex)
                val iLongValue = cursor.getLong(sizeBytesIndex)
                val string4 = if (cursor.isNull(uploadedAtUtcIndex)) null else cursor.getString(uploadedAtUtcIndex)
                val iInt = cursor.getInt(ackCountIndex)
                val iInt2 = cursor.getInt(deviceCountIndex)
                val string5 = cursor.getString(statusIndex)
                val string6 = if (cursor.isNull(bundleIdIndex)) null else cursor.getString(bundleIdIndex)
                val string7 = if (cursor.isNull(targetDeviceIdIndex)) null else cursor.getString(targetDeviceIdIndex)
                val string8 = if (cursor.isNull(targetRecipientUserIdIndex)) null else cursor.getString(targetRecipientUserIdIndex)
                val string9 = if (cursor.isNull(localPathIndex)) null else cursor.getString(localPathIndex)
                val iInt3 = cursor.getInt(progressPercentIndex)
                val string10 = if (cursor.isNull(errorMessageIndex)) null else cursor.getString(errorMessageIndex)
                val string11 = if (cursor.isNull(targetDeviceNameIndex)) null else cursor.getString(targetDeviceNameIndex)
                val string12 = if (cursor.isNull(deliveredAtUtcIndex)) null else cursor.getString(deliveredAtUtcIndex)
                val string13 = if (cursor.isNull(sourceUriIndex)) null else cursor.getString(sourceUriIndex)
                val z = cursor.getInt(locallyDismissedIndex) != 0
                val string14 = if (cursor.isNull(expiresAtUtcIndex)) null else cursor.getString(expiresAtUtcIndex)
                val string15: String? = cursor.getString(relayOutcomeIndex)
                OutboxItem(string, string2, string3, iLongValue, string4, iInt, iInt2, string5, string6, string7, string8, string9, iInt3, string10, string11, string12, string13, z, string14, string15)
            } else {
                null
            }
        } finally {
            cursor.close()
            sqLiteStatement.i()
        }
    }

    override suspend fun getLocalPaths(): List<String> {
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 8))
    }

    override suspend fun getPending(): List<OutboxItem> {
        // Only queued or uploading rows that still have a local file are returned. A row whose
        // localPath was cleared is skipped even if its status is still queued. Results are ordered
        // oldest upload first.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND localPath IS NOT NULL AND status IN ('queued', 'uploading') ORDER BY uploadedAtUtc ASC")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 3))
    }

    override suspend fun getPendingBatchItems(): List<OutboxItem> {
        // The four batch prefixes are listed explicitly. A bundleId starting with any other
        // 'batch:' state is not returned here, though getAllBatchItems still sees it.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND (bundleId LIKE 'batch:pending:%' OR bundleId LIKE 'batch:ready:%' OR bundleId LIKE 'batch:canceling:%' OR bundleId LIKE 'batch:failing:%') ORDER BY uploadedAtUtc ASC")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 4))
    }

    override suspend fun getSentManualTransferIds(): List<String> {
        // A manual transfer here is a sent row with a device or recipient target. At most 100 ids
        // are returned, oldest first. With 150 matching rows, the 50 newest are left for a later
        // call.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT fileRecordId FROM outbox_items WHERE locallyDismissed = 0 AND status = 'sent' AND (targetDeviceId IS NOT NULL OR targetRecipientUserId IS NOT NULL) ORDER BY uploadedAtUtc ASC LIMIT 100")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 12))
    }

    override suspend fun getTerminalLocalPaths(): List<String> {
        // There is no locallyDismissed filter, so dismissed terminal rows still report their
        // paths.
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL AND status IN ('failed', 'canceled', 'expired')")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 13))
    }

    override suspend fun getVisibleBatchNamespaceItems(): List<OutboxItem> {
        val sqLiteStatement = androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND bundleId LIKE 'batch:%'")
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 5))
    }

    override suspend fun getWaitingTransferIds(deviceId: String): List<String> {
        // This must keep the same filter as countWaitingForDevice.
        val sqLiteStatement = androidx.room.f0.h(1, "SELECT fileRecordId FROM outbox_items WHERE targetDeviceId = ? AND status = 'sent' AND deliveredAtUtc IS NULL")
        sqLiteStatement.m(1, deviceId)
        return ClipboardSupport.executeInTransaction(database, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 11))
    }

    override suspend fun markExpiredByExpiry(id: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SessionUpdater(this, id, 2))
    }

    override suspend fun mergeBatchRelayOutcomes(
        outcomes: List<String>, bundleId: String, block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, ContinuationLambda(this, outcomes, bundleId, block))
    }

    override suspend fun mergeRelayOutcome(queueItemId: String, relayOutcome: String) {
        // replaceBundleId, updateBatchHoldMessage and resolveInFlightRelayOutcome use the same
        // task type. The leading 0 to 3 alone distinguishes the four calls.
        ClipboardSupport.executeSuspendingTransaction(database, SavedClipTask(2, this, relayOutcome, queueItemId))
    }

    override fun observeAll(): ClipboardFlow<List<OutboxItem>> {
        // The table list names outbox_items, the only table this query reads. A query that reads
        // another table would need that table added.
        return ClipboardSupport.createRoomFlow(database, false, arrayOf("outbox_items"), OutboxQueryCallable(this, androidx.room.f0.h(0, "SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC"), 1))
    }

    override suspend fun quarantineBatchItem(fileRecordId: String, bundleId: String, reason: String) {
        ClipboardSupport.executeSuspendingTransaction(database, StringRowUpdateCall(bundleId, reason, fileRecordId, 1, this))
    }

    override fun quarantineForSessionExit(fileRecordId: String, batchId: String?, reason: String): Int {
        database.assertNotSuspendingTransaction()
        val sQLiteStatement = localPathAdapter.a()
        // The binds must match the statement's placeholder order: batchId, reason, fileRecordId. A
        // null batchId takes its own branch, while reason and fileRecordId are always non-null.
        if (batchId == null) sQLiteStatement.h0(1) else sQLiteStatement.m(1, batchId)
        sQLiteStatement.m(2, reason)
        sQLiteStatement.m(3, fileRecordId)
        try {
            // setTransactionSuccessful runs only after the statement returns. If the statement
            // throws, endTransaction runs without it and the write is rolled back.
            database.beginTransaction()
            try {
                val iq = sQLiteStatement.q()
                database.setTransactionSuccessful()
                // The count is returned from inside the try, but endTransaction still runs before
                // the caller sees it.
                return iq
            } finally {
                database.endTransaction()
            }
        } finally {
            // The outer finally hands the statement back even if beginTransaction itself throws.
            localPathAdapter.l(sQLiteStatement)
        }
    }

    override suspend fun recoverTerminalBatch(
        bundleId: String, newError: String, newState: List<String>, visible: Boolean,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, androidx.compose.foundation.text.u0_2(this, bundleId, newError, newState, visible, block))
    }

    override suspend fun replaceBundleId(id: String, newBundleId: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SavedClipTask(0, this, newBundleId, id))
    }

    override suspend fun replaceItemIfBundleMatches(bundleId: String, staleError: String, item: OutboxItem): Boolean {
        return androidx.room.c0.a(
            database,
            OutboxMutation(this, bundleId, staleError, item, 0)
        )
    }

    /**
     * This uses the same task type as replaceItemIfBundleMatches. Only the trailing 1 versus 0
     * separates them.
     */
    override suspend fun replaceQueuedSingleTransfer(oldFileRecordId: String, errorMsg: String, item: OutboxItem): Boolean {
        return androidx.room.c0.a(
            database,
            OutboxMutation(this, oldFileRecordId, errorMsg, item, 1)
        )
    }

    override suspend fun requestBatchCancellation(
        bundleId: String, staleError: String, receiveChannel: List<String>,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, androidx.compose.foundation.text.input.internal.a_2(this, bundleId, staleError, receiveChannel, block, 1))
    }

    override suspend fun resolveInFlightRelayOutcome(queueItemId: String, relayOutcome: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SavedClipTask(3, this, relayOutcome, queueItemId))
    }

    override suspend fun restartRejectedBatch(
        bundleId: String, ids: List<String>, runningState: List<String>,
        block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, androidx.compose.foundation.text.input.internal.a_2(this, bundleId, ids, runningState, block, 2))
    }

    override suspend fun transitionBundleState(
        oldBundleId: String, argsJson: String, attempt: Int, methodName: String,
        newState: Int, newBundleId: String
    ): Int {
        return androidx.room.c0.a(database, TransitionTask(this, oldBundleId, argsJson, attempt, methodName, newState, newBundleId))
    }

    override suspend fun updateActiveTransferProgress(fileRecordId: String, progressPercent: Int) {
        androidx.room.c0.a(database, androidx.compose.foundation.d0(
            this, fileRecordId, progressPercent, 4
        ))
    }

    override suspend fun updateBatchHoldIfCurrent(
        bundleId: String, currentError: String, block: () -> Unit
    ): Boolean {
        return androidx.room.c0.a(database, androidx.compose.foundation.text.o0_2(4, this, bundleId, currentError, block))
    }

    override suspend fun updateBatchHoldMessage(itemId: String, newError: String) {
        ClipboardSupport.executeSuspendingTransaction(database, SavedClipTask(1, this, newError, itemId))
    }

    override suspend fun updateBundleTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String) {
        // updateTransferState passes the same arguments. Only the trailing 1 versus 0 separates
        // the two calls.
        ClipboardSupport.executeSuspendingTransaction(database, OutboxErrorClearTask(this, status, progressPercent, batchId, bundleId, 1))
    }

    override suspend fun updateStatus(
        bundleId: String, status: String, progressPercent: Int
    ) {
        ClipboardSupport.executeSuspendingTransaction(database, OutboxTask(progressPercent, this, status, bundleId))
    }

    override suspend fun updateTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String) {
        ClipboardSupport.executeSuspendingTransaction(database, OutboxErrorClearTask(this, status, progressPercent, batchId, bundleId, 0))
    }

    override suspend fun upsert(item: OutboxItem) {
        // upsertAll uses the same task type. The leading 16 versus 15 separates the single-item
        // and list forms.
        androidx.room.c0.a(database, androidx.compose.animation.core.f_2(16, this, item))
    }

    override suspend fun upsertAll(items: List<OutboxItem>) {
        androidx.room.c0.a(database, androidx.compose.animation.core.f_2(15, this, items))
    }

    override suspend fun upsertRow(item: OutboxItem) {
        ClipboardSupport.executeSuspendingTransaction(database, UpsertRowTask(11, this, item))
    }

}
