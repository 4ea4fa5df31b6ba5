/*
 * Keeps resumable share-link upload records in share_link_upload_intents, keyed by operationId
 * together with ownerAccountId. upsert goes through the shared upsertAdapter helper. findActive
 * and listActiveForAccount read only rows whose status is created or uploading. markUploading and
 * recordError drive pooled statements through the update extension and return the changed-row
 * count. Reads run outside a transaction and can be cancelled, while writes run inside one.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.db.ShareLinkUploadIntentDao
import java.util.concurrent.Callable

class ShareLinkUploadIntentDaoImpl(@JvmField val database: AppDatabase_Impl) : ShareLinkUploadIntentDao {
    @JvmField val markUploadingStatement = ContactCacheQueries(database, 24)
    @JvmField val recordErrorStatement = ContactCacheQueries(database, 25)
    @JvmField val deleteStatement = ContactCacheQueries(database, 26)

    /**
     * The 15 columns fill placeholders 1 to 15. The returned key pair is then bound at 16 and 17
     * in the update's WHERE clause, in the same operationId, ownerAccountId order as the key list.
     */
    private val upsertAdapter = upsertAdapter<ShareLinkUploadIntent>(
        database, "share_link_upload_intents",
        listOf("operationId", "ownerAccountId", "contentHash", "fileName", "sizeBytes", "expiresInHours", "maxDownloads", "recipientEmail", "uploadId", "chunkSizeBytes", "totalChunks", "status", "createdAtUtc", "updatedAtUtc", "lastError"),
        listOf("operationId", "ownerAccountId"),
    ) { entity ->
        bindString(1, entity.operationId)
        bindString(2, entity.ownerAccountId)
        bindString(3, entity.contentHash)
        bindString(4, entity.fileName)
        bindLong(5, entity.sizeBytes)
        bindLong(6, entity.expiresInHours.toLong())
        // Optional numbers are widened before binding, so a missing value still becomes SQL NULL.
        bindNullable(7, entity.maxDownloads?.toLong())
        bindNullable(8, entity.recipientEmail)
        bindNullable(9, entity.uploadId)
        bindNullable(10, entity.chunkSizeBytes)
        bindNullable(11, entity.totalChunks?.toLong())
        bindString(12, entity.status)
        bindString(13, entity.createdAtUtc)
        bindString(14, entity.updatedAtUtc)
        bindNullable(15, entity.lastError)
        listOf(entity.operationId, entity.ownerAccountId)
    }

    override suspend fun upsert(intent: ShareLinkUploadIntent) {
        CoroutinesRoom.execute(database, true, Callable { upsertAdapter.upsert(intent) })
    }

    override suspend fun findActive(
        serverUrl: String,
        batchFingerprint: String,
        filename: String,
        plaintextBytes: Long,
        expiryHours: Int,
        downloadLimit: Int?,
        description: String?,
    ): ShareLinkUploadIntent? {
        // Seven placeholders are bound in order below. The arguments map to columns by position,
        // not by name: the first is compared with ownerAccountId, the second with contentHash, the
        // third with fileName and the last with recipientEmail.
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM share_link_upload_intents WHERE ownerAccountId = ? AND contentHash = ? AND fileName = ? " +
                "AND sizeBytes = ? AND expiresInHours = ? AND maxDownloads IS ? AND recipientEmail IS ? " +
                "AND status IN ('created', 'uploading') LIMIT 1",
            7,
        )
        query.bindString(1, serverUrl)
        query.bindString(2, batchFingerprint)
        query.bindString(3, filename)
        query.bindLong(4, plaintextBytes)
        query.bindLong(5, expiryHours.toLong())
        // IS instead of = lets null match null. With no download limit, only rows whose
        // maxDownloads is NULL qualify, while a limit of 5 matches only rows storing 5.
        query.bindNullable(6, downloadLimit?.toLong())
        query.bindNullable(7, description)
        // LIMIT 1 keeps a single row even when several qualify; with no ORDER BY, SQLite decides
        // which one.
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ShareLinkUploadIntentLoader(this, query, 0)) as ShareLinkUploadIntent?
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun listActiveForAccount(ownerAccountId: String, limit: Int): List<ShareLinkUploadIntent> {
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM share_link_upload_intents WHERE ownerAccountId = ? AND status IN ('created', 'uploading') " +
                "ORDER BY updatedAtUtc DESC LIMIT ?",
            2,
        )
        query.bindString(1, ownerAccountId)
        // The limit is bound as a parameter, so at most that many rows come back, most recently
        // updated first.
        query.bindLong(2, limit.toLong())
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ShareLinkUploadIntentLoader(this, query, 1)) as List<ShareLinkUploadIntent>
    }

    override suspend fun markUploading(
        operationId: String,
        ownerAccountId: String,
        uploadId: String,
        chunkSizeBytes: Long,
        totalChunks: Int,
        updatedAtUtc: String,
    ): Int = CoroutinesRoom.execute(database, true, Callable {
        // The bind order must match the pooled statement's placeholders. The result is the number
        // of rows changed, which is 0 when nothing matched.
        markUploadingStatement.update(database) {
            bindString(1, uploadId)
            bindLong(2, chunkSizeBytes)
            bindLong(3, totalChunks.toLong())
            bindString(4, updatedAtUtc)
            bindString(5, operationId)
            bindString(6, ownerAccountId)
        }
    })

    override suspend fun recordError(operationId: String, ownerAccountId: String, lastError: String, updatedAtUtc: String): Int =
        CoroutinesRoom.execute(database, true, Callable {
            recordErrorStatement.update(database) {
                bindString(1, lastError)
                bindString(2, updatedAtUtc)
                bindString(3, operationId)
                bindString(4, ownerAccountId)
            }
        })

    override suspend fun delete(operationId: String, ownerAccountId: String): Int =
        CoroutinesRoom.execute(database, true, StringUpdateCallable(operationId, ownerAccountId, 1, this)) as Int
}
