/*
 * Runs a prepared Room query against the saved-clip DAO's database and maps rows to SavedClip
 * objects. Kind 0 collects every row into a list, and any other kind returns only the first row,
 * or null when there is none. Both branches resolve the nine column indexes by name before
 * reading, then close the cursor and release the query in a finally, so one instance serves one
 * call().
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.SavedClip;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Loads saved clips: all of them for kind 0, otherwise the first matching one. */
public final class SavedClipLoader implements Callable {
    /**
     * 0 selects the list result; every other value, including negatives, selects the single-row
     * result.
     */
    public final int kind;
    /**
     * Only its database field is read, and it is cast to AppDatabase_Impl; another RoomDatabase
     * type fails with ClassCastException.
     */
    public final SavedClipDaoImpl dao;
    /**
     * Bound by the caller and released at the end of call(), which returns it to Room's query
     * pool.
     */
    public final androidx.room.RoomSQLiteQuery statement;

    public SavedClipLoader(SavedClipDaoImpl dao, androidx.room.RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // false asks Room not to copy the cursor; null means no cancellation signal.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                ArrayList list;
                try {
                    // A missing column throws IllegalArgumentException here, before any row is
                    // read; the finally still cleans up.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int plainBodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plainBody");
                    int encryptedBodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedBody");
                    int isProtectedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isProtected");
                    int isFavoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int lastUsedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastUsedAtUtc");
                    int useCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "useCount");
                    // Presized from the row count; no rows give an empty list, not null.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String title = cursor.getString(titleIndex);
                        // plainBody, encryptedBody and lastUsedAtUtc are the nullable columns: SQL
                        // NULL becomes Java null, so a row with only encryptedBody set yields
                        // plainBody null and encryptedBody holding the stored text.
                        String plainBody = cursor.isNull(plainBodyIndex) ? null : cursor.getString(plainBodyIndex);
                        String encryptedBody = cursor.isNull(encryptedBodyIndex) ? null : cursor.getString(encryptedBodyIndex);
                        // Integer flags convert with != 0: a stored 1 gives true and 0 gives
                        // false.
                        boolean isProtected = cursor.getInt(isProtectedIndex) != 0;
                        boolean isFavorite = cursor.getInt(isFavoriteIndex) != 0;
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String lastUsedAtUtc = cursor.isNull(lastUsedAtUtcIndex) ? null : cursor.getString(lastUsedAtUtcIndex);
                        // useCount is read with getInt, so it is handled as a 32-bit value.
                        int useCount = cursor.getInt(useCountIndex);
                        list.add(new SavedClip(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount));
                    }
                } finally {
                    cursor.close();
                    this.statement.release();
                }
                return list;
            }
            default: {
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                SavedClip savedClip;
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int plainBodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plainBody");
                    int encryptedBodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedBody");
                    int isProtectedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isProtected");
                    int isFavoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int lastUsedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastUsedAtUtc");
                    int useCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "useCount");
                    // Null unless a row exists, so an empty result returns null.
                    savedClip = null;
                    // Only the first row is mapped; additional matches are ignored.
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(idIndex);
                        String title = cursor.getString(titleIndex);
                        String plainBody = cursor.isNull(plainBodyIndex) ? null : cursor.getString(plainBodyIndex);
                        String encryptedBody = cursor.isNull(encryptedBodyIndex) ? null : cursor.getString(encryptedBodyIndex);
                        boolean isProtected = cursor.getInt(isProtectedIndex) != 0;
                        boolean isFavorite = cursor.getInt(isFavoriteIndex) != 0;
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String lastUsedAtUtc = cursor.isNull(lastUsedAtUtcIndex) ? null : cursor.getString(lastUsedAtUtcIndex);
                        int useCount = cursor.getInt(useCountIndex);
                        savedClip = new SavedClip(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount);
                    }
                } finally {
                    // Cleanup runs on success and on failure; after release the query must not be
                    // reused.
                    cursor.close();
                    this.statement.release();
                }
                return savedClip;
            }
        }
    }
}
