/*
 * Room store for contact_clipboard_apply_journal rows, looked up by operation_id, each holding a
 * payload, a revision and a mac. get reads one row on a pooled query. insert adds a row only when
 * nothing conflicts. updateIfRevision replaces payload, revision and mac only while the stored
 * revision equals the expected one, and delete removes the row. Writes run inside
 * CoroutinesRoom.execute transactions.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ContactClipboardApplyJournalDao
import com.pritabex.app.data.db.ContactClipboardApplyJournalEntity
import java.util.concurrent.Callable

class ContactClipboardApplyJournalDaoImpl(@JvmField val database: AppDatabase_Impl) : ContactClipboardApplyJournalDao {
    /**
     * A compare-and-set on revision: with revision 4 stored, updateIfRevision(id, 4, p, 5, m)
     * changes 1 row, and a repeat with expectedRevision 4 changes 0, which the caller receives as
     * the count.
     */
    @JvmField val updateStatement = sharedStatement(
        database,
        "UPDATE contact_clipboard_apply_journal SET payload = ?, revision = ?, mac = ? WHERE operation_id = ? AND revision = ?",
    )
    private val deleteStatement = sharedStatement(database, "DELETE FROM contact_clipboard_apply_journal WHERE operation_id = ?")

    /**
     * INSERT OR IGNORE leaves an existing conflicting row untouched, and insertAndReturnId then
     * yields -1 instead of a row id.
     */
    private val insertAdapter = insertAdapter<ContactClipboardApplyJournalEntity>(
        database, "INSERT OR IGNORE", "contact_clipboard_apply_journal",
        listOf("operation_id", "payload", "revision", "mac"),
    ) { entity ->
        bindString(1, entity.operationId)
        bindString(2, entity.payload)
        bindLong(3, entity.revision)
        bindString(4, entity.mac)
        listOf(entity.operationId)
    }

    override suspend fun get(operationId: String): ContactClipboardApplyJournalEntity? {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM contact_clipboard_apply_journal WHERE operation_id = ?", 1)
        statement.bindString(1, operationId)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), Callable {
            val cursor = query(database, statement, false, null)
            try {
                // Only the first row is read; the result is null when the operation has no row.
                if (cursor.moveToFirst()) {
                    ContactClipboardApplyJournalEntity(
                        cursor.getString(getColumnIndexOrThrow(cursor, "operation_id")),
                        cursor.getString(getColumnIndexOrThrow(cursor, "payload")),
                        cursor.getLong(getColumnIndexOrThrow(cursor, "revision")),
                        cursor.getString(getColumnIndexOrThrow(cursor, "mac")),
                    )
                } else {
                    null
                }
            } finally {
                cursor.close()
                // Closed and released in finally, so a failed read still returns the cursor and
                // the pooled query.
                statement.release()
            }
        })
    }

    override suspend fun insert(row: ContactClipboardApplyJournalEntity): Long =
        CoroutinesRoom.execute(database, true, Callable {
            database.beginTransaction()
            try {
                // Success is marked only after the insert returns, so if the insert throws,
                // endTransaction in finally rolls it back.
                insertAdapter.insertAndReturnId(row).also { database.setTransactionSuccessful() }
            } finally {
                database.endTransaction()
            }
        })

    override suspend fun updateIfRevision(
        operationId: String,
        expectedRevision: Long,
        payload: String,
        revision: Long,
        mac: String,
    ): Int = CoroutinesRoom.execute(
        database, true, ScopedRevisionUpdate(this, payload, revision, mac, operationId, expectedRevision),
    )

    override suspend fun delete(operationId: String): Int =
        CoroutinesRoom.execute(database, true, Callable { deleteStatement.update(database) { bindString(1, operationId) } })
}
