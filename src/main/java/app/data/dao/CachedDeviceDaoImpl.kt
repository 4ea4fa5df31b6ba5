/*
 * Room store for the cached_devices table, in two forms: suspend methods that run through
 * CoroutinesRoom.execute, and blocking ForRefresh methods. Reads share one query text and the
 * DeviceQueryCall path. Writes go through the INSERT OR REPLACE adapter or TransactionWriteCall.
 * replaceAll and replaceAndReadForRefresh wrap the interface's own bodies in a suspending or a
 * blocking transaction, so their steps commit together.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.withTransaction
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedDeviceDao
import java.util.concurrent.Callable

class CachedDeviceDaoImpl(@JvmField val database: AppDatabase_Impl) : CachedDeviceDao {
    @JvmField val deleteAllStatement = sharedStatement(database, "DELETE FROM cached_devices")

    /**
     * Bind positions 1 to 10 follow the column list in order, so reordering one without the other
     * writes values into the wrong columns; a row that conflicts is replaced whole.
     */
    private val insertAdapter = insertAdapter<CachedDevice>(
        database, "INSERT OR REPLACE", "cached_devices",
        listOf("deviceId", "deviceName", "platform", "lastSeenAtUtc", "isRevoked", "isCurrentDevice", "isOnline", "clipboardEnabled", "e2eSupported", "clipboardE2eSupported"),
    ) { entity ->
        bindString(1, entity.deviceId)
        bindNullable(2, entity.deviceName)
        bindNullable(3, entity.platform)
        bindNullable(4, entity.lastSeenAtUtc)
        bindLong(5, entity.isRevoked.toSql())
        bindLong(6, entity.isCurrentDevice.toSql())
        bindLong(7, entity.isOnline.toSql())
        bindLong(8, entity.clipboardEnabled.toSql())
        bindLong(9, entity.e2eSupported.toSql())
        bindLong(10, entity.clipboardE2eSupported.toSql())
        listOf(entity.deviceId)
    }

    /**
     * A new pooled query is acquired for each call rather than one being kept; in SQLite's DESC
     * order NULL lastSeenAtUtc values come last and the rest compare as text.
     */
    private fun allQuery() = RoomSQLiteQuery.acquire("SELECT * FROM cached_devices ORDER BY lastSeenAtUtc DESC", 0)

    @Suppress("UNCHECKED_CAST")
    override suspend fun getAll() =
        CoroutinesRoom.execute(database, false, CancellationSignal(), DeviceQueryCall(this, allQuery(), 0)) as List<CachedDevice>

    @Suppress("UNCHECKED_CAST")
    override fun getAllForRefresh(): List<CachedDevice> {
        // Room's check that throws if this blocking call is made while a suspending transaction is
        // open on the database; each blocking ForRefresh method starts the same way.
        database.assertNotSuspendingTransaction()
        return DeviceQueryCall(this, allQuery(), 0).call() as List<CachedDevice>
    }

    override suspend fun getById(id: String): CachedDevice? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM cached_devices WHERE deviceId = ?", 1)
        query.bindString(1, id)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), DeviceQueryCall(this, query, 1)) as CachedDevice?
    }

    override suspend fun upsertAll(devices: List<CachedDevice>) {
        CoroutinesRoom.execute(database, true, Callable { insertAdapter.insert(devices) })
    }

    override fun upsertAllForRefresh(devices: List<CachedDevice>) {
        database.assertNotSuspendingTransaction()
        database.runInTransaction { insertAdapter.insert(devices) }
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(database, true, TransactionWriteCall(this, 0))
    }

    override fun deleteAllForRefresh() {
        database.assertNotSuspendingTransaction()
        TransactionWriteCall(this, 0).call()
    }

    override suspend fun replaceAll(devices: List<CachedDevice>) {
        // The interface's body runs inside one suspending transaction, so its writes commit
        // together or not at all.
        database.withTransaction { super.replaceAll(devices) }
    }

    override fun replaceAndReadForRefresh(devices: List<CachedDevice>): Pair<List<CachedDevice>, List<CachedDevice>> =
        database.runInTransaction(Callable { super.replaceAndReadForRefresh(devices) })
}
