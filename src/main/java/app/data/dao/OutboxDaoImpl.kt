/*
 * Implements the Room data access for the `outbox_items` table, with every method reaching the
 * same `database`. Plain reads build a pooled `RoomSQLiteQuery`, bind its arguments and hand it
 * with a cancellation signal to `CoroutinesRoom.execute` in non-transaction mode. Single writes go
 * through the same call in transaction mode with a callable built from this instance. Multi-step
 * rules call the `OutboxDao` interface's own default bodies inside `database.withTransaction`, so
 * their reads, writes and callback commit or roll back as one unit. The three `ForSessionExit`
 * methods block the calling thread instead of suspending, and `upsertAdapter` writes whole
 * `OutboxItem` rows.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteStatement
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * Each callable passed `this` gets access to the shared statement fields below and to `database`,
 * so those fields must exist before any query runs.
 */
class OutboxDaoImpl(@JvmField val database: AppDatabase_Impl) : OutboxDao {

    // Shared statements, named as the callables that run them read them
    @JvmField val batchAdapter = ContactCacheQueries(database, 11)
    @JvmField val batchItemAdapter = ContactCacheQueries(database, 12)
    @JvmField val batchHoldAdapter = ContactCacheQueries(database, 13)
    @JvmField val batchDismissAdapter = ContactCacheQueries(database, 14)
    @JvmField val localPathAdapter = ContactCacheQueries(database, 15)
    @JvmField val statusAdapter = ContactCacheQueries(database, 16)
    @JvmField val bundleAdapter = ContactCacheQueries(database, 17)
    @JvmField val transferAdapter = ContactCacheQueries(database, 18)
    @JvmField val outcomeAdapter = ContactCacheQueries(database, 19)
    @JvmField val fileAdapter = ContactCacheQueries(database, 5)
    @JvmField val queueAdapter = ContactCacheQueries(database, 6)
    @JvmField val historyAdapter = ContactCacheQueries(database, 7)
    @JvmField val clearStatement = ContactCacheQueries(database, 8)
    @JvmField val resetStatement = ContactCacheQueries(database, 9)
    @JvmField val deleteStatement = ContactCacheQueries(database, 10)
    /**
     * Room's upsertion adapter tries the INSERT first and falls back to the UPDATE when the insert
     * fails on a unique-key conflict. A new `fileRecordId` therefore adds a row, and an existing
     * one has all of its columns overwritten.
     */
    val upsertAdapter = EntityUpsertionAdapter(
        object : EntityInsertionAdapter<OutboxItem>(database) {
            // The column order here must match the bind indexes 1 to 20 in `bindItem`. Adding a
            // field means changing both places together.
            override fun createQuery() =
                "INSERT INTO `outbox_items` (`fileRecordId`,`relativePath`,`originalFileName`,`sizeBytes`,`uploadedAtUtc`,`ackCount`,`deviceCount`,`status`,`bundleId`,`targetDeviceId`,`targetRecipientUserId`,`localPath`,`progressPercent`,`errorMessage`,`targetDeviceName`,`deliveredAtUtc`,`sourceUri`,`locallyDismissed`,`expiresAtUtc`,`relayOutcome`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Insert binding is exactly the shared 20-column binding, because the placeholders map
            // one-to-one onto `bindItem`'s indexes.
            override fun bind(statement: SupportSQLiteStatement, entity: OutboxItem) = bindItem(statement, entity)
        },
        object : EntityDeletionOrUpdateAdapter<OutboxItem>(database) {
            // Sets all 20 columns, the key included, and matches the row by `fileRecordId`. The
            // key is therefore rewritten with its own value.
            override fun createQuery() =
                "UPDATE `outbox_items` SET `fileRecordId` = ?,`relativePath` = ?,`originalFileName` = ?,`sizeBytes` = ?,`uploadedAtUtc` = ?,`ackCount` = ?,`deviceCount` = ?,`status` = ?,`bundleId` = ?,`targetDeviceId` = ?,`targetRecipientUserId` = ?,`localPath` = ?,`progressPercent` = ?,`errorMessage` = ?,`targetDeviceName` = ?,`deliveredAtUtc` = ?,`sourceUri` = ?,`locallyDismissed` = ?,`expiresAtUtc` = ?,`relayOutcome` = ? WHERE `fileRecordId` = ?"

            // Reuses the insert binding for the 20 SET placeholders, then fills placeholder 21,
            // the WHERE key. Leaving placeholder 21 unbound would make the update match no row.
            override fun bind(statement: SupportSQLiteStatement, entity: OutboxItem) {
                bindItem(statement, entity)
                statement.bindString(21, entity.fileRecordId)
            }
        },
    )

    /**
     * Binds non-null columns directly and nullable strings through `bindNullable`. Int fields are
     * widened with `toLong`, and the boolean is stored as an integer: `locallyDismissed = true`
     * binds 1, false binds 0. `fileRecordId`, `status` and `relayOutcome` are bound without a null
     * branch because the entity types them as non-null strings.
     */
    private fun bindItem(statement: SupportSQLiteStatement, entity: OutboxItem) {
        statement.bindString(1, entity.fileRecordId)
        bindNullable(statement, 2, entity.relativePath)
        bindNullable(statement, 3, entity.originalFileName)
        statement.bindLong(4, entity.sizeBytes)
        bindNullable(statement, 5, entity.uploadedAtUtc)
        statement.bindLong(6, entity.ackCount.toLong())
        statement.bindLong(7, entity.deviceCount.toLong())
        statement.bindString(8, entity.status)
        bindNullable(statement, 9, entity.bundleId)
        bindNullable(statement, 10, entity.targetDeviceId)
        bindNullable(statement, 11, entity.targetRecipientUserId)
        bindNullable(statement, 12, entity.localPath)
        statement.bindLong(13, entity.progressPercent.toLong())
        bindNullable(statement, 14, entity.errorMessage)
        bindNullable(statement, 15, entity.targetDeviceName)
        bindNullable(statement, 16, entity.deliveredAtUtc)
        bindNullable(statement, 17, entity.sourceUri)
        statement.bindLong(18, if (entity.locallyDismissed) 1L else 0L)
        bindNullable(statement, 19, entity.expiresAtUtc)
        statement.bindString(20, entity.relayOutcome)
    }

    /**
     * `bindString` takes a non-null String, so a null field has to become an explicit SQL NULL
     * through `bindNull` rather than being passed through.
     */
    private fun bindNullable(statement: SupportSQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    override suspend fun applyBatchManifestV2(
        bundleId: String, batchId: String, attempt: Int, itemIds: List<String>,
        block: () -> Unit
    ): Boolean {
        // The `super<OutboxDao>` call runs the interface's default body. Wrapping it in
        // `withTransaction` makes its several statements and `block` atomic, so a throw anywhere
        // rolls all of them back and the Boolean only comes back after a commit.
        return database.withTransaction { super<OutboxDao>.applyBatchManifestV2(bundleId, batchId, attempt, itemIds, block) }
    }

    override suspend fun applyRecoveredBatchHistory(
        bundleId: String, visibleManifest: List<String>, hiddenManifest: List<String>,
        targetIds: List<String>, block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.applyRecoveredBatchHistory(bundleId, visibleManifest, hiddenManifest, targetIds, block) }
    }

    override suspend fun clearBatchHoldIfCurrent(
        bundleId: String, holdBundleId: String, attempt: Int,
        ids: List<String>, block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.clearBatchHoldIfCurrent(bundleId, holdBundleId, attempt, ids, block) }
    }

    override suspend fun clearBatchHoldMessage(
        triggerId: String, newError: String, attempt: Int, ids: List<String>
    ): Int {
        // Transaction-mode `execute` runs the callable inside a write transaction. The untyped
        // result is cast to the row count the interface declares.
        return CoroutinesRoom.execute(database, true, ClipboardCallbackLambda(this, ids, triggerId, newError, attempt)) as Int
    }

    override suspend fun clearLocalPath(id: String): Int {
        // Like `delete` and `markExpiredByExpiry`, this hands the id to `SessionUpdater`; only the
        // trailing number passed differs between the three.
        return CoroutinesRoom.execute(database, true, SessionUpdater(this, id, 1)) as Int
    }

    override suspend fun consumeFreshBatchAdmission(
        bundleId: String, freshError: String, attempt: Int,
        block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.consumeFreshBatchAdmission(bundleId, freshError, attempt, block) }
    }

    override suspend fun countWaitingForDevice(deviceId: String): Int {
        // Counts rows sent to the given device that have no delivery time yet. For example, two
        // 'sent' rows for device D, one with `deliveredAtUtc` set, give 1. It uses the same filter
        // as `getWaitingTransferIds`, so at the same moment the count equals that list's size.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM outbox_items WHERE targetDeviceId = ? AND status = 'sent' AND deliveredAtUtc IS NULL", 1)
        sqLiteStatement.bindString(1, deviceId)
        // Reads run outside a transaction. The `CancellationSignal` lets cancelling the calling
        // coroutine abort the running query.
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 10)) as Int
    }

    override suspend fun delete(id: String) {
        CoroutinesRoom.execute(database, true, SessionUpdater(this, id, 3))
    }

    override suspend fun deleteAll() {
        // `deleteAll`, `deleteRemoteHistory` and `dismissTerminalHistory` share
        // `ClearTableCallable` and differ only in the number they pass.
        CoroutinesRoom.execute(database, true, ClearTableCallable(this, 0))
    }

    override suspend fun deleteBundle(bundleId: String) {
        CoroutinesRoom.execute(database, true, SessionUpdater(this, bundleId, 0))
    }

    override suspend fun deleteFreshCanceledBatch(
        bundleId: String, ids: List<String>,
        block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.deleteFreshCanceledBatch(bundleId, ids, block) }
    }

    override suspend fun deleteRemoteHistory() {
        CoroutinesRoom.execute(database, true, ClearTableCallable(this, 1))
    }

    override suspend fun dismissCompletedHistory(): Int {
        // Unlike `dismissTerminalHistory`, this one returns the interface default's Int and runs
        // it inside a suspending transaction.
        return database.withTransaction { super<OutboxDao>.dismissCompletedHistory() }
    }

    override suspend fun dismissTerminalHistory() {
        CoroutinesRoom.execute(database, true, ClearTableCallable(this, 2))
    }

    override suspend fun getAll(): List<OutboxItem> {
        // Hides rows dismissed on this device and lists the newest upload first. In SQLite, rows
        // with a NULL `uploadedAtUtc` sort last under DESC.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 0)) as List<OutboxItem>
    }

    override suspend fun getAllBatchItems(): List<OutboxItem> {
        // Matches every id beginning with `batch:`, dismissed rows included, unlike
        // `getVisibleBatchNamespaceItems`. SQLite's LIKE ignores ASCII case by default, so a
        // prefix such as `Batch:` matches too.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE bundleId LIKE 'batch:%'", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 6)) as List<OutboxItem>
    }

    /**
     * Blocking variant for a caller that cannot suspend. It reads every row, including dismissed
     * ones, on the current thread.
     */
    override fun getAllForSessionExit(): List<OutboxItem> {
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items", 0)
        // Room check that fails if this blocking call is made from a coroutine context inherited
        // from a suspending transaction on another thread.
        database.assertNotSuspendingTransaction()
        val cursor = query(database, sqLiteStatement, false, null)
        try {
            // Column positions are looked up by name once, before the loop, so the table's
            // physical column order does not matter. A missing column throws here rather than
            // yielding wrong fields.
            val fileRecordIdIndex = getColumnIndexOrThrow(cursor, "fileRecordId")
            val relativePathIndex = getColumnIndexOrThrow(cursor, "relativePath")
            val originalFileNameIndex = getColumnIndexOrThrow(cursor, "originalFileName")
            val sizeBytesIndex = getColumnIndexOrThrow(cursor, "sizeBytes")
            val uploadedAtUtcIndex = getColumnIndexOrThrow(cursor, "uploadedAtUtc")
            val ackCountIndex = getColumnIndexOrThrow(cursor, "ackCount")
            val deviceCountIndex = getColumnIndexOrThrow(cursor, "deviceCount")
            val statusIndex = getColumnIndexOrThrow(cursor, "status")
            val bundleIdIndex = getColumnIndexOrThrow(cursor, "bundleId")
            val targetDeviceIdIndex = getColumnIndexOrThrow(cursor, "targetDeviceId")
            val targetRecipientUserIdIndex = getColumnIndexOrThrow(cursor, "targetRecipientUserId")
            val localPathIndex = getColumnIndexOrThrow(cursor, "localPath")
            val progressPercentIndex = getColumnIndexOrThrow(cursor, "progressPercent")
            val errorMessageIndex = getColumnIndexOrThrow(cursor, "errorMessage")
            val targetDeviceNameIndex = getColumnIndexOrThrow(cursor, "targetDeviceName")
            val deliveredAtUtcIndex = getColumnIndexOrThrow(cursor, "deliveredAtUtc")
            val sourceUriIndex = getColumnIndexOrThrow(cursor, "sourceUri")
            val locallyDismissedIndex = getColumnIndexOrThrow(cursor, "locallyDismissed")
            val expiresAtUtcIndex = getColumnIndexOrThrow(cursor, "expiresAtUtc")
            val relayOutcomeIndex = getColumnIndexOrThrow(cursor, "relayOutcome")
            // Presized to the cursor's row count, so the list does not grow while filling.
            val arrayList = ArrayList<OutboxItem>(cursor.count)
            while (cursor.moveToNext()) {
                // `fileRecordId`, `status` and `relayOutcome` are read without an `isNull` check
                // because the entity declares them non-null. Every other text column maps SQL NULL
                // to Kotlin null first.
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
                val iInt4 = cursor.getInt(locallyDismissedIndex)
                val string14 = if (cursor.isNull(expiresAtUtcIndex)) null else cursor.getString(expiresAtUtcIndex)
                // Arguments follow the entity's constructor order. The stored integer becomes the
                // boolean by `!= 0`, so any non-zero value, not only 1, reads as dismissed.
                arrayList.add(OutboxItem(string, string2, string3, iLongValue, string4, iInt, iInt2, string5, string6, string7, string8, string9, iInt3, string10, string11, string12, string13, iInt4 != 0, string14, cursor.getString(relayOutcomeIndex)))
            }
            return arrayList
        } finally {
            // Runs on success and on failure, closing the cursor and returning the pooled query
            // object. Releasing before the cursor is done would let another caller rebind it.
            cursor.close()
            sqLiteStatement.release()
        }
    }

    override suspend fun getAllIncludingDismissed(): List<OutboxItem> {
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 7)) as List<OutboxItem>
    }

    override suspend fun getByBundleId(bundleId: String): List<OutboxItem> {
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE bundleId = ? ORDER BY uploadedAtUtc ASC", 1)
        sqLiteStatement.bindString(1, bundleId)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 9)) as List<OutboxItem>
    }

    override suspend fun getById(id: String): OutboxItem? {
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE fileRecordId = ?", 1)
        sqLiteStatement.bindString(1, id)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 2)) as OutboxItem?
    }

    /**
     * Blocking single-row lookup by primary key for callers that cannot suspend. It returns null
     * when no row matches.
     */
    override fun getByIdForSessionExit(id: String): OutboxItem? {
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE fileRecordId = ?", 1)
        sqLiteStatement.bindString(1, id)
        database.assertNotSuspendingTransaction()
        val cursor = query(database, sqLiteStatement, false, null)
        try {
            val fileRecordIdIndex = getColumnIndexOrThrow(cursor, "fileRecordId")
            val relativePathIndex = getColumnIndexOrThrow(cursor, "relativePath")
            val originalFileNameIndex = getColumnIndexOrThrow(cursor, "originalFileName")
            val sizeBytesIndex = getColumnIndexOrThrow(cursor, "sizeBytes")
            val uploadedAtUtcIndex = getColumnIndexOrThrow(cursor, "uploadedAtUtc")
            val ackCountIndex = getColumnIndexOrThrow(cursor, "ackCount")
            val deviceCountIndex = getColumnIndexOrThrow(cursor, "deviceCount")
            val statusIndex = getColumnIndexOrThrow(cursor, "status")
            val bundleIdIndex = getColumnIndexOrThrow(cursor, "bundleId")
            val targetDeviceIdIndex = getColumnIndexOrThrow(cursor, "targetDeviceId")
            val targetRecipientUserIdIndex = getColumnIndexOrThrow(cursor, "targetRecipientUserId")
            val localPathIndex = getColumnIndexOrThrow(cursor, "localPath")
            val progressPercentIndex = getColumnIndexOrThrow(cursor, "progressPercent")
            val errorMessageIndex = getColumnIndexOrThrow(cursor, "errorMessage")
            val targetDeviceNameIndex = getColumnIndexOrThrow(cursor, "targetDeviceName")
            val deliveredAtUtcIndex = getColumnIndexOrThrow(cursor, "deliveredAtUtc")
            val sourceUriIndex = getColumnIndexOrThrow(cursor, "sourceUri")
            val locallyDismissedIndex = getColumnIndexOrThrow(cursor, "locallyDismissed")
            val expiresAtUtcIndex = getColumnIndexOrThrow(cursor, "expiresAtUtc")
            val relayOutcomeIndex = getColumnIndexOrThrow(cursor, "relayOutcome")
            // `moveToFirst` is false for an empty result, which gives null. Since `fileRecordId`
            // is the key, at most one row can match.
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
                // Same integer-to-boolean rule as the list reader: any non-zero value means
                // dismissed.
                val z = cursor.getInt(locallyDismissedIndex) != 0
                val string14 = if (cursor.isNull(expiresAtUtcIndex)) null else cursor.getString(expiresAtUtcIndex)
                val string15: String = cursor.getString(relayOutcomeIndex)
                OutboxItem(string, string2, string3, iLongValue, string4, iInt, iInt2, string5, string6, string7, string8, string9, iInt3, string10, string11, string12, string13, z, string14, string15)
            } else {
                null
            }
        } finally {
            cursor.close()
            sqLiteStatement.release()
        }
    }

    override suspend fun getLocalPaths(): List<String> {
        // Returns only the path strings, dismissed rows included. The IS NOT NULL filter keeps
        // nulls out of the `List<String>`.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 8)) as List<String>
    }

    override suspend fun getPending(): List<OutboxItem> {
        // Selects work still to upload: not dismissed, a local copy present, and status 'queued'
        // or 'uploading', oldest first. A queued row whose `localPath` was cleared is left out.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND localPath IS NOT NULL AND status IN ('queued', 'uploading') ORDER BY uploadedAtUtc ASC", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 3)) as List<OutboxItem>
    }

    override suspend fun getPendingBatchItems(): List<OutboxItem> {
        // Of the `batch:` rows, only those whose id carries one of the four listed state prefixes,
        // and only visible ones, oldest first.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND (bundleId LIKE 'batch:pending:%' OR bundleId LIKE 'batch:ready:%' OR bundleId LIKE 'batch:canceling:%' OR bundleId LIKE 'batch:failing:%') ORDER BY uploadedAtUtc ASC", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 4)) as List<OutboxItem>
    }

    override suspend fun getSentManualTransferIds(): List<String> {
        // At most 100 ids, the oldest first, of visible 'sent' rows addressed to a device or a
        // recipient user. Rows with neither target are excluded.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT fileRecordId FROM outbox_items WHERE locallyDismissed = 0 AND status = 'sent' AND (targetDeviceId IS NOT NULL OR targetRecipientUserId IS NOT NULL) ORDER BY uploadedAtUtc ASC LIMIT 100", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 12)) as List<String>
    }

    override suspend fun getTerminalLocalPaths(): List<String> {
        // Paths of rows in a terminal status ('failed', 'canceled' or 'expired'), whether or not
        // they were dismissed.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL AND status IN ('failed', 'canceled', 'expired')", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 13)) as List<String>
    }

    override suspend fun getVisibleBatchNamespaceItems(): List<OutboxItem> {
        // Same namespace as `getAllBatchItems`, but dismissed rows are dropped.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND bundleId LIKE 'batch:%'", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 5)) as List<OutboxItem>
    }

    override suspend fun getWaitingTransferIds(deviceId: String): List<String> {
        // Same filter as `countWaitingForDevice`, returning the ids instead of the count.
        val sqLiteStatement = RoomSQLiteQuery.acquire("SELECT fileRecordId FROM outbox_items WHERE targetDeviceId = ? AND status = 'sent' AND deliveredAtUtc IS NULL", 1)
        sqLiteStatement.bindString(1, deviceId)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), OutboxQueryCallable(this, sqLiteStatement, 11)) as List<String>
    }

    override suspend fun markExpiredByExpiry(id: String) {
        CoroutinesRoom.execute(database, true, SessionUpdater(this, id, 2))
    }

    override suspend fun mergeBatchRelayOutcomes(
        outcomes: List<String>, bundleId: String, block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.mergeBatchRelayOutcomes(outcomes, bundleId, block) }
    }

    override suspend fun mergeRelayOutcome(queueItemId: String, relayOutcome: String) {
        // `mergeRelayOutcome`, `replaceBundleId`, `resolveInFlightRelayOutcome` and
        // `updateBatchHoldMessage` all use `SendError` with a value and an id. They differ only in
        // the leading number passed.
        CoroutinesRoom.execute(database, true, SendError(2, this, relayOutcome, queueItemId))
    }

    override fun observeAll(): Flow<List<OutboxItem>> {
        // `createFlow` runs the callable once and again each time Room's invalidation tracker
        // reports a write to `outbox_items`, emitting a fresh list. It uses the same filter and
        // order as `getAll`.
        return CoroutinesRoom.createFlow(database, false, arrayOf("outbox_items"), OutboxQueryCallable(this, RoomSQLiteQuery.acquire("SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC", 0), 1)) as Flow<List<OutboxItem>>
    }

    override suspend fun quarantineBatchItem(fileRecordId: String, bundleId: String, reason: String) {
        // Single write in transaction mode. The bundle id, reason and row id are handed to the
        // callable in that order.
        CoroutinesRoom.execute(database, true, StringRowUpdateCall(bundleId, reason, fileRecordId, 1, this))
    }

    /**
     * Blocking write that returns the number of rows the shared statement changed. It binds a
     * nullable `batchId` at 1, `reason` at 2 and the row key at 3.
     */
    override fun quarantineForSessionExit(fileRecordId: String, batchId: String?, reason: String): Int {
        database.assertNotSuspendingTransaction()
        // Borrows the shared compiled statement from `localPathAdapter`. It must be returned
        // through `release` in the outer finally, even if opening the transaction throws.
        val sQLiteStatement = localPathAdapter.acquire()
        if (batchId == null) sQLiteStatement.bindNull(1) else sQLiteStatement.bindString(1, batchId)
        sQLiteStatement.bindString(2, reason)
        sQLiteStatement.bindString(3, fileRecordId)
        try {
            // Manual transaction: `setTransactionSuccessful` is reached only if the update
            // returns. `endTransaction` then commits, and if the update throws it rolls back.
            database.beginTransaction()
            try {
                val iq = sQLiteStatement.executeUpdateDelete()
                database.setTransactionSuccessful()
                return iq
            } finally {
                database.endTransaction()
            }
        } finally {
            localPathAdapter.release(sQLiteStatement)
        }
    }

    override suspend fun recoverTerminalBatch(
        bundleId: String, newError: String, newState: List<String>, visible: Boolean,
        block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.recoverTerminalBatch(bundleId, newError, newState, visible, block) }
    }

    override suspend fun replaceBundleId(id: String, newBundleId: String) {
        CoroutinesRoom.execute(database, true, SendError(0, this, newBundleId, id))
    }

    override suspend fun replaceItemIfBundleMatches(bundleId: String, staleError: String, item: OutboxItem): Boolean {
        return database.withTransaction { super<OutboxDao>.replaceItemIfBundleMatches(bundleId, staleError, item) }
    }

    override suspend fun replaceQueuedSingleTransfer(oldFileRecordId: String, errorMsg: String, item: OutboxItem): Boolean {
        return database.withTransaction { super<OutboxDao>.replaceQueuedSingleTransfer(oldFileRecordId, errorMsg, item) }
    }

    override suspend fun requestBatchCancellation(
        bundleId: String, staleError: String, receiveChannel: List<String>,
        block: () -> Unit
    ): Boolean {
        // The cast gives the passed object the suspend function type `withTransaction` expects.
        // The Boolean it returns is the result, committed only if no exception escapes.
        return database.withTransaction(androidx.compose.foundation.text.input.internal.a_2(this, bundleId, staleError, receiveChannel, block, 1) as suspend () -> Boolean)
    }

    /** [requestBatchCancellation]'s own rule, which its transaction (`a_2` kind 1) runs. */
    internal suspend fun requestBatchCancellationBody(
        bundleId: String, staleError: String, receiveChannel: List<String>, block: () -> Unit
    ): Boolean = super<OutboxDao>.requestBatchCancellation(bundleId, staleError, receiveChannel, block)

    override suspend fun resolveInFlightRelayOutcome(queueItemId: String, relayOutcome: String) {
        CoroutinesRoom.execute(database, true, SendError(3, this, relayOutcome, queueItemId))
    }

    override suspend fun restartRejectedBatch(
        bundleId: String, ids: List<String>, runningState: List<String>,
        block: () -> Unit
    ): Boolean {
        // Same pattern as `requestBatchCancellation`, passing kind 2 with the batch ids and
        // running-state list.
        return database.withTransaction(androidx.compose.foundation.text.input.internal.a_2(this, bundleId, ids, runningState, block, 2) as suspend () -> Boolean)
    }

    /** [restartRejectedBatch]'s own rule, which its transaction (`a_2` kind 2) runs. */
    internal suspend fun restartRejectedBatchBody(
        bundleId: String, ids: List<String>, runningState: List<String>, block: () -> Unit
    ): Boolean = super<OutboxDao>.restartRejectedBatch(bundleId, ids, runningState, block)

    override suspend fun transitionBundleState(
        oldBundleId: String, argsJson: String, attempt: Int, methodName: String,
        newState: Int, newBundleId: String
    ): Int {
        // Returns the Int produced by the interface default, after the surrounding transaction has
        // committed.
        return database.withTransaction { super<OutboxDao>.transitionBundleState(oldBundleId, argsJson, attempt, methodName, newState, newBundleId) }
    }

    override suspend fun updateActiveTransferProgress(fileRecordId: String, progressPercent: Int) {
        // Even this single-row progress change goes through the interface default inside a
        // transaction, so any checks it makes and its write cannot interleave with another write.
        database.withTransaction { super<OutboxDao>.updateActiveTransferProgress(fileRecordId, progressPercent) }
    }

    override suspend fun updateBatchHoldIfCurrent(
        bundleId: String, currentError: String, block: () -> Unit
    ): Boolean {
        return database.withTransaction { super<OutboxDao>.updateBatchHoldIfCurrent(bundleId, currentError, block) }
    }

    override suspend fun updateBatchHoldMessage(itemId: String, newError: String) {
        CoroutinesRoom.execute(database, true, SendError(1, this, newError, itemId))
    }

    override suspend fun updateBundleTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String) {
        // Shares `ClipboardCallbackLambda` with `updateTransferState`. The two differ only in the
        // final argument, 1 here and 0 there.
        CoroutinesRoom.execute(database, true, ClipboardCallbackLambda(this, status, progressPercent, batchId, bundleId, 1))
    }

    override suspend fun updateStatus(
        bundleId: String, status: String, progressPercent: Int
    ) {
        // The progress value, this instance, the status and the bundle id are passed to
        // `ContactDetailContent` in that order.
        CoroutinesRoom.execute(database, true, ContactDetailContent(progressPercent, this, status, bundleId))
    }

    override suspend fun updateTransferState(bundleId: String, status: String, progressPercent: Int, batchId: String) {
        CoroutinesRoom.execute(database, true, ClipboardCallbackLambda(this, status, progressPercent, batchId, bundleId, 0))
    }

    override suspend fun upsert(item: OutboxItem) {
        // The insert-then-update fallback runs inside one write transaction, so a conflicting row
        // is replaced rather than causing an error.
        CoroutinesRoom.execute(database, true, Callable { upsertAdapter.upsert(item) })
    }

    override suspend fun upsertAll(items: List<OutboxItem>) {
        // Each list element goes through the same insert-or-update inside a single transaction, so
        // a throw on one item rolls back the whole list. An empty list writes nothing.
        CoroutinesRoom.execute(database, true, Callable { upsertAdapter.upsert(items) })
    }

    override suspend fun upsertRow(item: OutboxItem) {
        // Same body as `upsert`: one row, inserted or, on a key conflict, updated.
        CoroutinesRoom.execute(database, true, Callable { upsertAdapter.upsert(item) })
    }

}
