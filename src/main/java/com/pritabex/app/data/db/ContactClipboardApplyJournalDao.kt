/*
 * Room DAO for the clipboard apply journal, one row per operation_id. insert uses IGNORE, so a
 * duplicate id returns -1 and leaves the stored row intact; later changes go through
 * updateIfRevision as a compare-and-set.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactClipboardApplyJournalDao {
    @Query("SELECT * FROM contact_clipboard_apply_journal WHERE operation_id = :operationId")
    suspend fun get(operationId: String): ContactClipboardApplyJournalEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: ContactClipboardApplyJournalEntity): Long

    /**
     * Returns 1 only if the row still holds expectedRevision: stored 3, expected 3, new 4
     * succeeds, and a second call expecting 3 returns 0.
     */
    @Query(
        "UPDATE contact_clipboard_apply_journal " +
        "SET payload = :payload, revision = :revision, mac = :mac " +
        "WHERE operation_id = :operationId AND revision = :expectedRevision",
    )
    suspend fun updateIfRevision(
        operationId: String,
        expectedRevision: Long,
        payload: String,
        revision: Long,
        mac: String,
    ): Int

    @Query("DELETE FROM contact_clipboard_apply_journal WHERE operation_id = :operationId")
    suspend fun delete(operationId: String): Int
}
