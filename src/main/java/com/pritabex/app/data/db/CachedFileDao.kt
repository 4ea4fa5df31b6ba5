/*
 * Room DAO for cached_files, scoping received files per owner. Every lookup and update except
 * deleteAll and countUnownedFiles filters by the caller's ownerScope; the two inserts take it from
 * the row itself. A row shows in the inbox while neither deleted nor locallyDismissed, and isNew,
 * isDownloaded and localPath layer seen and download state over that.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedFileDao {

    /**
     * uploadedAtUtc is sorted as text, and SQLite places NULLs lowest, so undated files end up
     * last.
     */
    @Query("SELECT * FROM cached_files WHERE ownerScope = :ownerScope AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc DESC")
    suspend fun getInboxFiles(ownerScope: String): List<CachedFile>

    /**
     * Counts the same visible rows as getInboxFiles that still have isNew set; getNewFileIds
     * returns their ids.
     */
    @Query("SELECT COUNT(*) FROM cached_files WHERE ownerScope = :ownerScope AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0")
    suspend fun countNewFiles(ownerScope: String): Int

    @Query("UPDATE cached_files SET isNew = 0 WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun markSeen(id: String, ownerScope: String)

    /**
     * Hides every row in the scope, deleted ones included, and clears isNew so countNewFiles drops
     * to zero.
     */
    @Query("UPDATE cached_files SET locallyDismissed = 1, isNew = 0 WHERE ownerScope = :ownerScope")
    suspend fun dismissAll(ownerScope: String)

    /**
     * Leaves isNew untouched, yet the row stops counting as new because every new-file query
     * excludes dismissed rows.
     */
    @Query("UPDATE cached_files SET locallyDismissed = 1 WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun markLocallyDismissed(id: String, ownerScope: String)

    @Query("SELECT id FROM cached_files WHERE ownerScope = :ownerScope AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0")
    suspend fun getNewFileIds(ownerScope: String): List<String>

    @Query("SELECT * FROM cached_files WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun getById(id: String, ownerScope: String): CachedFile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(files: List<CachedFile>)

    /**
     * The primary key is id alone, so REPLACE overwrites any row with that id whatever its
     * ownerScope, and columns the caller leaves at their defaults replace stored values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(file: CachedFile)

    @Query("UPDATE cached_files SET isDownloaded = 1, localPath = :localPath WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun markDownloaded(id: String, localPath: String, ownerScope: String)

    /**
     * Reverses markDownloaded, so a still-visible row returns to getPendingDownloadIds.
     */
    @Query("UPDATE cached_files SET isDownloaded = 0, localPath = NULL WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun markLocalCopyMissing(id: String, ownerScope: String)

    @Query("SELECT * FROM cached_files WHERE ownerScope = :ownerScope AND isDownloaded = 1 AND isDeleted = 0 AND locallyDismissed = 0")
    suspend fun getDownloadedFiles(ownerScope: String): List<CachedFile>

    /**
     * Unlike getDownloadedFiles, this keeps deleted and dismissed rows, returning every local copy
     * recorded for the scope.
     */
    @Query("SELECT localPath FROM cached_files WHERE ownerScope = :ownerScope AND isDownloaded = 1 AND localPath IS NOT NULL")
    suspend fun getLocalPaths(ownerScope: String): List<String>

    @Query("SELECT id FROM cached_files WHERE ownerScope = :ownerScope AND isDownloaded = 0 AND isDeleted = 0 AND locallyDismissed = 0")
    suspend fun getPendingDownloadIds(ownerScope: String): List<String>

    @Query("DELETE FROM cached_files WHERE id = :id AND ownerScope = :ownerScope")
    suspend fun delete(id: String, ownerScope: String)

    /**
     * Clears the table for all owners, not one scope.
     */
    @Query("DELETE FROM cached_files")
    suspend fun deleteAll()

    /**
     * Counts rows with no owner assigned yet, matching the ownerScope default in CachedFile.
     */
    @Query("SELECT COUNT(*) FROM cached_files WHERE ownerScope = ''")
    suspend fun countUnownedFiles(): Int
}
