/*
 * Runs a prepared Room query against the upload-intent DAO's database and maps each row's fifteen
 * columns to a ShareLinkUploadIntent. Kind 0 returns the first row or null, and any other kind
 * returns a list of all rows. Both branches resolve every column index by name before reading and
 * box the nullable numeric columns so NULL can be kept. A finally then closes the cursor and
 * releases the query, so one instance serves one call().
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.ShareLinkUploadIntent;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Loads share-link upload intents: the first matching one for kind 0, otherwise all of them. */
public final class ShareLinkUploadIntentLoader implements Callable {
    /**
     * The order differs from ContactLoader and SavedClipLoader: here 0 selects the single row, and
     * every other value, including negatives, selects the full list.
     */
    public final int kind;
    /**
     * Only its database field is used; call() casts it to AppDatabase_Impl, so a different
     * RoomDatabase type fails with ClassCastException.
     */
    public final ShareLinkUploadIntentDaoImpl store;
    /**
     * Bound by the caller; call() releases it in both branches, returning it to Room's query pool.
     */
    public final androidx.room.RoomSQLiteQuery statement;

    public ShareLinkUploadIntentLoader(ShareLinkUploadIntentDaoImpl store, androidx.room.RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.store = store;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // false asks Room not to copy the cursor, and null passes no cancellation signal.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.store.database, this.statement, false, null);
                ShareLinkUploadIntent shareLinkUploadIntent;
                try {
                    // All fifteen indexes are resolved before the first row is read, so a query
                    // that omits any column, for example lastError, throws
                    // IllegalArgumentException before mapping, and the finally still cleans up.
                    int operationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operationId");
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int contentHashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    int fileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int expiresInHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresInHours");
                    int maxDownloadsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "maxDownloads");
                    int recipientEmailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "recipientEmail");
                    int uploadIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadId");
                    int chunkSizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chunkSizeBytes");
                    int totalChunksIndex = CursorUtil.getColumnIndexOrThrow(cursor, "totalChunks");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int updatedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAtUtc");
                    int lastErrorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastError");
                    // Stays null when the query returns no row.
                    shareLinkUploadIntent = null;
                    // Only the first row is mapped; any further matches are ignored.
                    if (cursor.moveToFirst()) {
                        String operationId = cursor.getString(operationIdIndex);
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contentHash = cursor.getString(contentHashIndex);
                        String fileName = cursor.getString(fileNameIndex);
                        // sizeBytes is read as a long, so a size past the 32-bit range, such as
                        // 5,000,000,000 bytes, is kept whole; expiresInHours is a plain int.
                        long sizeBytes = cursor.getLong(sizeBytesIndex);
                        int expiresInHours = cursor.getInt(expiresInHoursIndex);
                        // Nullable numbers are boxed: a stored NULL gives null while a stored 0
                        // gives Integer 0, so the two stay distinct.
                        Integer maxDownloads = cursor.isNull(maxDownloadsIndex) ? null : Integer.valueOf(cursor.getInt(maxDownloadsIndex));
                        String recipientEmail = cursor.isNull(recipientEmailIndex) ? null : cursor.getString(recipientEmailIndex);
                        // uploadId, chunkSizeBytes and totalChunks are all nullable, so a row with
                        // none of them set yields null in all three.
                        String uploadId = cursor.isNull(uploadIdIndex) ? null : cursor.getString(uploadIdIndex);
                        Long chunkSizeBytes = cursor.isNull(chunkSizeBytesIndex) ? null : Long.valueOf(cursor.getLong(chunkSizeBytesIndex));
                        Integer totalChunks = cursor.isNull(totalChunksIndex) ? null : Integer.valueOf(cursor.getInt(totalChunksIndex));
                        // status and both timestamps are read without a null check.
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String updatedAtUtc = cursor.getString(updatedAtUtcIndex);
                        // lastError is the last nullable column; NULL maps to null.
                        String lastError = cursor.isNull(lastErrorIndex) ? null : cursor.getString(lastErrorIndex);
                        // Arguments follow the column order above; swapping two of the same type,
                        // such as createdAtUtc and updatedAtUtc, would still compile and mix up
                        // the values.
                        shareLinkUploadIntent = new ShareLinkUploadIntent(operationId, ownerAccountId, contentHash, fileName, sizeBytes, expiresInHours, maxDownloads, recipientEmail, uploadId, chunkSizeBytes, totalChunks, status, createdAtUtc, updatedAtUtc, lastError);
                    }
                } finally {
                    // Runs whether mapping succeeds or throws; the cursor is closed before the
                    // query is released.
                    cursor.close();
                    this.statement.release();
                }
                return shareLinkUploadIntent;
            }
            default: {
                // Same columns as kind 0, but every row is collected.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.store.database, this.statement, false, null);
                ArrayList list;
                try {
                    int operationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operationId");
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int contentHashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    int fileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int expiresInHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresInHours");
                    int maxDownloadsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "maxDownloads");
                    int recipientEmailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "recipientEmail");
                    int uploadIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadId");
                    int chunkSizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chunkSizeBytes");
                    int totalChunksIndex = CursorUtil.getColumnIndexOrThrow(cursor, "totalChunks");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int updatedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAtUtc");
                    int lastErrorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastError");
                    // Presized from the row count; no rows give an empty list, never null.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String operationId = cursor.getString(operationIdIndex);
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contentHash = cursor.getString(contentHashIndex);
                        String fileName = cursor.getString(fileNameIndex);
                        long sizeBytes = cursor.getLong(sizeBytesIndex);
                        int expiresInHours = cursor.getInt(expiresInHoursIndex);
                        // Same boxing as kind 0: NULL gives null, and a stored number gives its
                        // boxed value.
                        Integer maxDownloads = cursor.isNull(maxDownloadsIndex) ? null : Integer.valueOf(cursor.getInt(maxDownloadsIndex));
                        String recipientEmail = cursor.isNull(recipientEmailIndex) ? null : cursor.getString(recipientEmailIndex);
                        String uploadId = cursor.isNull(uploadIdIndex) ? null : cursor.getString(uploadIdIndex);
                        Long chunkSizeBytes = cursor.isNull(chunkSizeBytesIndex) ? null : Long.valueOf(cursor.getLong(chunkSizeBytesIndex));
                        Integer totalChunks = cursor.isNull(totalChunksIndex) ? null : Integer.valueOf(cursor.getInt(totalChunksIndex));
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String updatedAtUtc = cursor.getString(updatedAtUtcIndex);
                        String lastError = cursor.isNull(lastErrorIndex) ? null : cursor.getString(lastErrorIndex);
                        // Rows are added in cursor order, so the ordering comes from the SQL.
                        list.add(new ShareLinkUploadIntent(operationId, ownerAccountId, contentHash, fileName, sizeBytes, expiresInHours, maxDownloads, recipientEmail, uploadId, chunkSizeBytes, totalChunks, status, createdAtUtc, updatedAtUtc, lastError));
                    }
                } finally {
                    // Cleanup as in kind 0; the query cannot be reused after this.
                    cursor.close();
                    this.statement.release();
                }
                return list;
            }
        }
    }
}
