/*
 * Room store for contact_clipboard_trust rows looked up by scopeId, each holding a markerHash,
 * payload, revision and mac. get reads at most one row. insert adds a row only when nothing
 * conflicts. updateIfRevision hands the expected revision and new values to ShareIntentUpdate and
 * returns the count it produces. The update statement is a ContactCacheQueries object with number
 * 0 rather than inline SQL.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ContactClipboardTrustDao
import com.pritabex.app.data.db.ContactClipboardTrustEntity
import java.util.concurrent.Callable

class ContactClipboardTrustDaoImpl(@JvmField val database: AppDatabase_Impl) : ContactClipboardTrustDao {
    @JvmField val updateStatement = ContactCacheQueries(database, 0)

    private val insertAdapter = insertAdapter<ContactClipboardTrustEntity>(
        database, "INSERT OR IGNORE", "contact_clipboard_trust",
        listOf("scopeId", "markerHash", "payload", "revision", "mac"),
    ) { entity ->
        bindString(1, entity.scopeKey)
        bindString(2, entity.markerHash)
        bindString(3, entity.payload)
        bindLong(4, entity.revision)
        bindString(5, entity.mac)
        listOf(entity.scopeKey)
    }

    override suspend fun get(scopeKey: String): ContactClipboardTrustEntity? {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM contact_clipboard_trust WHERE scopeId = ?", 1)
        statement.bindString(1, scopeKey)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), Callable {
            val cursor = query(database, statement, false, null)
            try {
                // Null when no row has this scopeId; otherwise only the first row is read.
                if (cursor.moveToFirst()) {
                    ContactClipboardTrustEntity(
                        cursor.getString(getColumnIndexOrThrow(cursor, "scopeId")),
                        cursor.getString(getColumnIndexOrThrow(cursor, "markerHash")),
                        cursor.getString(getColumnIndexOrThrow(cursor, "payload")),
                        cursor.getLong(getColumnIndexOrThrow(cursor, "revision")),
                        cursor.getString(getColumnIndexOrThrow(cursor, "mac")),
                    )
                } else {
                    null
                }
            } finally {
                cursor.close()
                statement.release()
            }
        })
    }

    override suspend fun insert(entity: ContactClipboardTrustEntity): Long =
        CoroutinesRoom.execute(database, true, Callable {
            database.beginTransaction()
            try {
                // insertAndReturnId gives -1 when INSERT OR IGNORE skips the row, so a caller can
                // tell a fresh insert from an existing one. Success is marked only after it
                // returns.
                insertAdapter.insertAndReturnId(entity).also { database.setTransactionSuccessful() }
            } finally {
                database.endTransaction()
            }
        })

    override suspend fun updateIfRevision(
        scopeKey: String,
        expectedRevision: Long,
        markerHash: String,
        payload: String,
        revision: Long,
        mac: String,
    ): Int = CoroutinesRoom.execute(
        database, true, ShareIntentUpdate(this, markerHash, payload, revision, mac, scopeKey, expectedRevision),
    )
}
