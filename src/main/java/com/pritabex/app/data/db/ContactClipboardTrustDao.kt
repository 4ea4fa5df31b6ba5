/*
 * Room access to the clipboard trust row of each scope: get reads it, insert adds it only when
 * absent, and updateIfRevision rewrites it only at an expected revision.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactClipboardTrustDao {
    @Query("SELECT * FROM contact_clipboard_trust WHERE scopeId = :scopeKey")
    suspend fun get(scopeKey: String): ContactClipboardTrustEntity?

    /**
     * Returns -1 when a row for the scope already exists; the stored row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ContactClipboardTrustEntity): Long

    @Query(
        "UPDATE contact_clipboard_trust SET markerHash = :markerHash, payload = :payload, " +
            "revision = :revision, mac = :mac WHERE scopeId = :scopeKey AND revision = :expectedRevision",
    )
    /**
     * Gives the number of rows changed: 1 when the stored revision equals expectedRevision, and 0
     * when the row is missing or its revision moved on (for example, expected 4 but stored 5).
     */
    suspend fun updateIfRevision(
        scopeKey: String,
        expectedRevision: Long,
        markerHash: String,
        payload: String,
        revision: Long,
        mac: String,
    ): Int
}
