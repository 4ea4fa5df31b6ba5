/*
 * Room store for cached_files rows. Every read and update except deleteAll and countUnownedFiles
 * filters on an ownerScope argument, and upserts take the scope from the entity. Reads go through
 * load, which binds string arguments and runs a FileQueryCall with a number per query. Single-row
 * updates go through the pair or row update calls with the shared statements. Every call runs via
 * CoroutinesRoom.execute: reads without a transaction, writes inside one.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.CachedFileDao
import java.util.concurrent.Callable

class CachedFileDaoImpl(@JvmField val database: AppDatabase_Impl) : CachedFileDao {
    /**
     * Each of these statements matches on id and ownerScope together, so the same id in another
     * scope is left unchanged.
     */
    @JvmField val markSeenStatement = sharedStatement(database, "UPDATE cached_files SET isNew = 0 WHERE id = ? AND ownerScope = ?")
    @JvmField val markLocallyDismissedStatement = sharedStatement(database, "UPDATE cached_files SET locallyDismissed = 1 WHERE id = ? AND ownerScope = ?")
    /**
     * Clears the flag and the path in one statement, so getLocalPaths drops the row; a row that is
     * neither deleted nor dismissed then shows up again in getPendingDownloadIds.
     */
    @JvmField val markLocalCopyMissingStatement = sharedStatement(database, "UPDATE cached_files SET isDownloaded = 0, localPath = NULL WHERE id = ? AND ownerScope = ?")
    @JvmField val deleteStatement = sharedStatement(database, "DELETE FROM cached_files WHERE id = ? AND ownerScope = ?")
    @JvmField val markDownloadedStatement = sharedStatement(database, "UPDATE cached_files SET isDownloaded = 1, localPath = ? WHERE id = ? AND ownerScope = ?")
    @JvmField val deleteAllStatement = sharedStatement(database, "DELETE FROM cached_files")
    /**
     * Also zeroes isNew, so after dismissAll for a scope, countNewFiles for that scope returns 0.
     */
    private val dismissAllStatement = sharedStatement(database, "UPDATE cached_files SET locallyDismissed = 1, isNew = 0 WHERE ownerScope = ?")

    /**
     * Binds positions 1 to 15 in the column list's order. INSERT OR REPLACE swaps any conflicting
     * row for the whole entity, so the entity's isDownloaded, localPath, isNew and
     * locallyDismissed overwrite the stored ones.
     */
    private val insertAdapter = insertAdapter<CachedFile>(
        database, "INSERT OR REPLACE", "cached_files",
        listOf("id", "relativePath", "originalFileName", "size", "contentHash", "version", "uploadedAtUtc", "isDeleted", "folderId", "isDownloaded", "localPath", "isNew", "locallyDismissed", "ownerScope", "receiverDeviceId"),
    ) { entity ->
        bindString(1, entity.id)
        bindNullable(2, entity.relativePath)
        bindNullable(3, entity.originalFileName)
        bindLong(4, entity.size)
        bindNullable(5, entity.contentHash)
        bindLong(6, entity.version.toLong())
        bindNullable(7, entity.uploadedAtUtc)
        bindLong(8, entity.isDeleted.toSql())
        bindNullable(9, entity.folderId)
        bindLong(10, entity.isDownloaded.toSql())
        bindNullable(11, entity.localPath)
        bindLong(12, entity.isNew.toSql())
        bindLong(13, entity.locallyDismissed.toSql())
        bindString(14, entity.ownerScope)
        bindNullable(15, entity.receiverDeviceId)
        listOf(entity.id)
    }

    /**
     * Acquires one placeholder per arg and binds them 1-based in the order given: getById binds id
     * to 1 and ownerScope to 2, matching its WHERE clause. Each caller passes its own number and
     * casts the result, so the number and the cast must agree.
     */
    private suspend fun load(sql: String, kind: Int, vararg args: String): Any? {
        val query = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, arg -> query.bindString(i + 1, arg) }
        return CoroutinesRoom.execute(database, false, CancellationSignal(), FileQueryCall(this, query, kind))
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getInboxFiles(ownerScope: String) = load(
        "SELECT * FROM cached_files WHERE ownerScope = ? AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc DESC", 0, ownerScope,
    ) as List<CachedFile>

    /**
     * COUNT(*) always yields one row; the cast to Int throws if FileQueryCall returns anything
     * else for number 4.
     */
    override suspend fun countNewFiles(ownerScope: String) = load(
        "SELECT COUNT(*) FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0", 4, ownerScope,
    ) as Int

    override suspend fun markSeen(id: String, ownerScope: String) {
        CoroutinesRoom.execute(database, true, StringPairUpdateCall(this, id, ownerScope, 0))
    }

    override suspend fun dismissAll(ownerScope: String) {
        // Runs the private statement with only ownerScope bound, marking every row in that scope
        // at once.
        CoroutinesRoom.execute(database, true, Callable { dismissAllStatement.update(database) { bindString(1, ownerScope) } })
    }

    override suspend fun markLocallyDismissed(id: String, ownerScope: String) {
        CoroutinesRoom.execute(database, true, StringPairUpdateCall(this, id, ownerScope, 1))
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getNewFileIds(ownerScope: String) = load(
        "SELECT id FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0", 2, ownerScope,
    ) as List<String>

    override suspend fun getById(id: String, ownerScope: String) = load(
        "SELECT * FROM cached_files WHERE id = ? AND ownerScope = ?", 1, id, ownerScope,
    ) as CachedFile?

    override suspend fun upsertAll(files: List<CachedFile>) {
        CoroutinesRoom.execute(database, true, Callable { insertAdapter.insert(files) })
    }

    override suspend fun upsert(file: CachedFile) {
        CoroutinesRoom.execute(database, true, Callable { insertAdapter.insert(file) })
    }

    override suspend fun markDownloaded(id: String, localPath: String, ownerScope: String) {
        // Arguments are passed in the statement's placeholder order: localPath, then id, then
        // ownerScope.
        CoroutinesRoom.execute(database, true, StringRowUpdateCall(localPath, id, ownerScope, 0, this))
    }

    override suspend fun markLocalCopyMissing(id: String, ownerScope: String) {
        CoroutinesRoom.execute(database, true, StringPairUpdateCall(this, id, ownerScope, 2))
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getDownloadedFiles(ownerScope: String) = load(
        "SELECT * FROM cached_files WHERE ownerScope = ? AND isDownloaded = 1 AND isDeleted = 0 AND locallyDismissed = 0", 3, ownerScope,
    ) as List<CachedFile>

    /**
     * Unlike the other list queries, this one keeps deleted and dismissed rows, so every stored
     * path in the scope is returned while isDownloaded is 1.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun getLocalPaths(ownerScope: String) = load(
        "SELECT localPath FROM cached_files WHERE ownerScope = ? AND isDownloaded = 1 AND localPath IS NOT NULL", 6, ownerScope,
    ) as List<String>

    @Suppress("UNCHECKED_CAST")
    override suspend fun getPendingDownloadIds(ownerScope: String) = load(
        "SELECT id FROM cached_files WHERE ownerScope = ? AND isDownloaded = 0 AND isDeleted = 0 AND locallyDismissed = 0", 7, ownerScope,
    ) as List<String>

    override suspend fun delete(id: String, ownerScope: String) {
        CoroutinesRoom.execute(database, true, StringPairUpdateCall(this, id, ownerScope, 3))
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(database, true, TransactionWriteCall(this, 1))
    }

    /**
     * Takes no arguments, so load acquires a query with zero placeholders.
     */
    override suspend fun countUnownedFiles() = load("SELECT COUNT(*) FROM cached_files WHERE ownerScope = ''", 5) as Int
}
