package app.data.dao;

import android.database.Cursor;

import app.cache.FutureAwaiter;
import app.clipboard.codec.UploadIntentStore;
import cursors.PlatformLabels;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.ShareLinkUploadIntent;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Loads share-link upload intents: the first matching one for kind 0, otherwise all of them. */
public final class ShareLinkUploadIntentLoader implements Callable {
    /**
     * 0 returns the first matching intent or null. Any other value returns a list, which is empty
     * when nothing matches.
     */
    public final int kind;
    public final UploadIntentStore store;
    public final androidx.room.f0 statement;

    public ShareLinkUploadIntentLoader(UploadIntentStore store, androidx.room.f0 statement, int kind) {
        this.kind = kind;
        this.store = store;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.store.owner, this.statement, false);
                ShareLinkUploadIntent shareLinkUploadIntent;
                try {
                    // All fifteen column positions are looked up once by name, before the row is
                    // read.
                    int operationIdIndex = PlatformLabels.columnIndex(cursor, "operationId");
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int contentHashIndex = PlatformLabels.columnIndex(cursor, "contentHash");
                    int fileNameIndex = PlatformLabels.columnIndex(cursor, "fileName");
                    int sizeBytesIndex = PlatformLabels.columnIndex(cursor, "sizeBytes");
                    int expiresInHoursIndex = PlatformLabels.columnIndex(cursor, "expiresInHours");
                    int maxDownloadsIndex = PlatformLabels.columnIndex(cursor, "maxDownloads");
                    int recipientEmailIndex = PlatformLabels.columnIndex(cursor, "recipientEmail");
                    int uploadIdIndex = PlatformLabels.columnIndex(cursor, "uploadId");
                    int chunkSizeBytesIndex = PlatformLabels.columnIndex(cursor, "chunkSizeBytes");
                    int totalChunksIndex = PlatformLabels.columnIndex(cursor, "totalChunks");
                    int statusIndex = PlatformLabels.columnIndex(cursor, "status");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int updatedAtUtcIndex = PlatformLabels.columnIndex(cursor, "updatedAtUtc");
                    int lastErrorIndex = PlatformLabels.columnIndex(cursor, "lastError");
                    shareLinkUploadIntent = null;
                    // Only the first row is mapped and any further rows are ignored. With no rows,
                    // the result stays null.
                    if (cursor.moveToFirst()) {
                        String operationId = cursor.getString(operationIdIndex);
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contentHash = cursor.getString(contentHashIndex);
                        String fileName = cursor.getString(fileNameIndex);
                        // sizeBytes is read as a long, so sizes above the int limit of
                        // 2,147,483,647 bytes (about 2 GiB) still fit. expiresInHours is read as
                        // an int and has no null check.
                        long sizeBytes = cursor.getLong(sizeBytesIndex);
                        int expiresInHours = cursor.getInt(expiresInHoursIndex);
                        // getInt and getLong return primitives and cannot yield null. isNull is
                        // checked first so that a missing maxDownloads, chunkSizeBytes or
                        // totalChunks stays null in the boxed field instead of becoming a number.
                        Integer maxDownloads = cursor.isNull(maxDownloadsIndex) ? null : Integer.valueOf(cursor.getInt(maxDownloadsIndex));
                        String recipientEmail = cursor.isNull(recipientEmailIndex) ? null : cursor.getString(recipientEmailIndex);
                        // uploadId, chunkSizeBytes and totalChunks are each checked for NULL on
                        // their own. This mapping does not require them to be set together.
                        String uploadId = cursor.isNull(uploadIdIndex) ? null : cursor.getString(uploadIdIndex);
                        Long chunkSizeBytes = cursor.isNull(chunkSizeBytesIndex) ? null : Long.valueOf(cursor.getLong(chunkSizeBytesIndex));
                        Integer totalChunks = cursor.isNull(totalChunksIndex) ? null : Integer.valueOf(cursor.getInt(totalChunksIndex));
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String updatedAtUtc = cursor.getString(updatedAtUtcIndex);
                        // lastError is nullable. The status and timestamp columns before it are
                        // read without a null check.
                        String lastError = cursor.isNull(lastErrorIndex) ? null : cursor.getString(lastErrorIndex);
                        shareLinkUploadIntent = new ShareLinkUploadIntent(operationId, ownerAccountId, contentHash, fileName, sizeBytes, expiresInHours, maxDownloads, recipientEmail, uploadId, chunkSizeBytes, totalChunks, status, createdAtUtc, updatedAtUtc, lastError);
                    }
                } finally {
                    // This runs on success and on exception: the cursor is closed first, then i()
                    // is called on the statement.
                    cursor.close();
                    this.statement.i();
                }
                return shareLinkUploadIntent;
            }
            default: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.store.owner, this.statement, false);
                ArrayList list;
                try {
                    int operationIdIndex = PlatformLabels.columnIndex(cursor, "operationId");
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int contentHashIndex = PlatformLabels.columnIndex(cursor, "contentHash");
                    int fileNameIndex = PlatformLabels.columnIndex(cursor, "fileName");
                    int sizeBytesIndex = PlatformLabels.columnIndex(cursor, "sizeBytes");
                    int expiresInHoursIndex = PlatformLabels.columnIndex(cursor, "expiresInHours");
                    int maxDownloadsIndex = PlatformLabels.columnIndex(cursor, "maxDownloads");
                    int recipientEmailIndex = PlatformLabels.columnIndex(cursor, "recipientEmail");
                    int uploadIdIndex = PlatformLabels.columnIndex(cursor, "uploadId");
                    int chunkSizeBytesIndex = PlatformLabels.columnIndex(cursor, "chunkSizeBytes");
                    int totalChunksIndex = PlatformLabels.columnIndex(cursor, "totalChunks");
                    int statusIndex = PlatformLabels.columnIndex(cursor, "status");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int updatedAtUtcIndex = PlatformLabels.columnIndex(cursor, "updatedAtUtc");
                    int lastErrorIndex = PlatformLabels.columnIndex(cursor, "lastError");
                    // The list is presized to the row count. A result with no rows gives an empty
                    // list, not null.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String operationId = cursor.getString(operationIdIndex);
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contentHash = cursor.getString(contentHashIndex);
                        String fileName = cursor.getString(fileNameIndex);
                        long sizeBytes = cursor.getLong(sizeBytesIndex);
                        int expiresInHours = cursor.getInt(expiresInHoursIndex);
                        Integer maxDownloads = cursor.isNull(maxDownloadsIndex) ? null : Integer.valueOf(cursor.getInt(maxDownloadsIndex));
                        String recipientEmail = cursor.isNull(recipientEmailIndex) ? null : cursor.getString(recipientEmailIndex);
                        String uploadId = cursor.isNull(uploadIdIndex) ? null : cursor.getString(uploadIdIndex);
                        // chunkSizeBytes is boxed as a Long, matching the 64-bit width of
                        // sizeBytes.
                        Long chunkSizeBytes = cursor.isNull(chunkSizeBytesIndex) ? null : Long.valueOf(cursor.getLong(chunkSizeBytesIndex));
                        Integer totalChunks = cursor.isNull(totalChunksIndex) ? null : Integer.valueOf(cursor.getInt(totalChunksIndex));
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String updatedAtUtc = cursor.getString(updatedAtUtcIndex);
                        String lastError = cursor.isNull(lastErrorIndex) ? null : cursor.getString(lastErrorIndex);
                        list.add(new ShareLinkUploadIntent(operationId, ownerAccountId, contentHash, fileName, sizeBytes, expiresInHours, maxDownloads, recipientEmail, uploadId, chunkSizeBytes, totalChunks, status, createdAtUtc, updatedAtUtc, lastError));
                    }
                } finally {
                    cursor.close();
                    this.statement.i();
                }
                return list;
            }
        }
    }
}
