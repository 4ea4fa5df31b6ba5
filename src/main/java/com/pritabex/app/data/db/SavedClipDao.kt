/*
 * Room access to saved clips: a newest-first list by createdAtUtc text, lookup by id, upserts, and
 * in-place updates of the favorite flag and usage.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SavedClipDao {
    @Query("SELECT * FROM saved_clips ORDER BY createdAtUtc DESC")
    suspend fun getAll(): List<SavedClip>

    @Query("SELECT * FROM saved_clips WHERE id = :id")
    suspend fun getById(id: String): SavedClip?

    @Upsert
    suspend fun upsert(clip: SavedClip)

    @Query("UPDATE saved_clips SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(isFavorite: Boolean, id: String)

    /**
     * Adds one to useCount inside SQL, so no read is needed first; an unknown id changes no row.
     */
    @Query("UPDATE saved_clips SET lastUsedAtUtc = :usedAtUtc, useCount = useCount + 1 WHERE id = :id")
    suspend fun markUsed(usedAtUtc: String, id: String)

    @Query("DELETE FROM saved_clips WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM saved_clips")
    suspend fun deleteAll()
}
