/*
 * Room DAO over cached_devices with paired suspend and blocking variants of read, upsert and
 * delete. replaceAll and replaceAndReadForRefresh each empty the table and insert the given list
 * inside one transaction, so a failure midway rolls back to the old contents.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlin.Pair

@Dao
interface CachedDeviceDao {
    /**
     * SQLite sorts NULL lastSeenAtUtc lowest, so with DESC such devices come last; values are
     * compared as text.
     */
    @Query("SELECT * FROM cached_devices ORDER BY lastSeenAtUtc DESC")
    suspend fun getAll(): List<CachedDevice>

    /**
     * Blocking counterpart of getAll; the ForRefresh methods are the non-suspend steps that
     * replaceAndReadForRefresh composes.
     */
    @Query("SELECT * FROM cached_devices ORDER BY lastSeenAtUtc DESC")
    fun getAllForRefresh(): List<CachedDevice>

    @Query("SELECT * FROM cached_devices WHERE deviceId = :id")
    suspend fun getById(id: String): CachedDevice?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(devices: List<CachedDevice>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAllForRefresh(devices: List<CachedDevice>)

    @Query("DELETE FROM cached_devices")
    suspend fun deleteAll()

    @Query("DELETE FROM cached_devices")
    fun deleteAllForRefresh()

    /**
     * Devices absent from the new list disappear; both steps run in one transaction.
     */
    @Transaction
    suspend fun replaceAll(devices: List<CachedDevice>) {
        deleteAll()
        upsertAll(devices)
    }

    /**
     * Returns the rows before and after the swap as one consistent pair, so the caller can diff
     * them; an empty list leaves the table empty.
     */
    @Transaction
    fun replaceAndReadForRefresh(devices: List<CachedDevice>): Pair<List<CachedDevice>, List<CachedDevice>> {
        val before = getAllForRefresh()
        deleteAllForRefresh()
        upsertAllForRefresh(devices)
        return before to getAllForRefresh()
    }
}
