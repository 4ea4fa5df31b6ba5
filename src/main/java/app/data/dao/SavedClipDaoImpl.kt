/*
 * Stores and reads saved clips in the saved_clips table through Room, and every call runs through
 * CoroutinesRoom.execute. Reads run outside a transaction and can be cancelled, while writes run
 * inside one. upsert goes through an insert and update adapter pair that share one column binder.
 * The favorite, mark-used, delete and delete-all writes use the pooled statements held as fields,
 * driven either by helper callables or by the update extension.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.SavedClipDao
import java.util.concurrent.Callable

class SavedClipDaoImpl(@JvmField val database: AppDatabase_Impl) : SavedClipDao {
    /**
     * These are pooled statements built once per DAO and reused across calls. delete binds the
     * clip id as argument 1 through update, which acquires the statement, runs it in a transaction
     * and releases it afterwards.
     */
    @JvmField val markUsedStatement = ContactCacheQueries(database, 20)
    @JvmField val favoriteStatement = ContactCacheQueries(database, 21)
    @JvmField val deleteStatement = ContactCacheQueries(database, 22)
    @JvmField val deleteAllStatement = ContactCacheQueries(database, 23)

    /**
     * Room's upsert tries the insert first and, when that fails on a uniqueness conflict, runs the
     * update for the same clip instead.
     */
    private val upsertAdapter = EntityUpsertionAdapter(
        object : EntityInsertionAdapter<SavedClip>(database) {
            override fun createQuery() =
                "INSERT INTO `saved_clips` (`id`,`title`,`plainBody`,`encryptedBody`,`isProtected`,`isFavorite`,`createdAtUtc`,`lastUsedAtUtc`,`useCount`) VALUES (?,?,?,?,?,?,?,?,?)"

            override fun bind(statement: SupportSQLiteStatement, entity: SavedClip) = bindClip(statement, entity)
        },
        object : EntityDeletionOrUpdateAdapter<SavedClip>(database) {
            override fun createQuery() =
                "UPDATE `saved_clips` SET `id` = ?,`title` = ?,`plainBody` = ?,`encryptedBody` = ?,`isProtected` = ?,`isFavorite` = ?,`createdAtUtc` = ?,`lastUsedAtUtc` = ?,`useCount` = ? WHERE `id` = ?"

            // The SET list fills placeholders 1 to 9 in column order, so the WHERE id placeholder
            // is number 10.
            override fun bind(statement: SupportSQLiteStatement, entity: SavedClip) {
                bindClip(statement, entity)
                statement.bindString(10, entity.id)
            }
        },
    )

    /**
     * Booleans are stored as 1 or 0, and the three nullable columns get SQL NULL when absent.
     * useCount is widened to a Long. This order must match the column list of both the insert and
     * the update query.
     */
    private fun bindClip(statement: SupportSQLiteStatement, entity: SavedClip) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.title)
        statement.bindNullable(3, entity.plainBody)
        statement.bindNullable(4, entity.encryptedBody)
        statement.bindLong(5, entity.isProtected.toSql())
        statement.bindLong(6, entity.isFavorite.toSql())
        statement.bindString(7, entity.createdAtUtc)
        statement.bindNullable(8, entity.lastUsedAtUtc)
        statement.bindLong(9, entity.useCount.toLong())
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getAll(): List<SavedClip> {
        // The second argument is the placeholder count, 0 here, and rows come back newest
        // createdAtUtc first.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM saved_clips ORDER BY createdAtUtc DESC", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), SavedClipLoader(this, query, 0)) as List<SavedClip>
    }

    override suspend fun getById(id: String): SavedClip? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM saved_clips WHERE id = ?", 1)
        query.bindString(1, id)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), SavedClipLoader(this, query, 1)) as SavedClip?
    }

    override suspend fun upsert(clip: SavedClip) {
        // The write flag runs the insert-or-update pair inside one transaction.
        CoroutinesRoom.execute(database, true, Callable { upsertAdapter.upsert(clip) })
    }

    override suspend fun setFavorite(isFavorite: Boolean, id: String) {
        CoroutinesRoom.execute(database, true, BooleanStringUpdateCallable(this, isFavorite, id))
    }

    override suspend fun markUsed(usedAtUtc: String, id: String) {
        CoroutinesRoom.execute(database, true, StringUpdateCallable(usedAtUtc, id, 0, this))
    }

    override suspend fun delete(id: String) {
        CoroutinesRoom.execute(database, true, Callable { deleteStatement.update(database) { bindString(1, id) } })
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(database, true, TransactionWriteCall(this, 2))
    }
}
