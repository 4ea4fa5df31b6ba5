package app.data.dao;

import android.database.Cursor;

import app.cache.FutureAwaiter;
import cursors.PlatformLabels;

import com.google.crypto.tink.internal.r_2;
import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.SavedClip;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Loads saved clips: all of them for kind 0, otherwise the first matching one. */
public final class SavedClipLoader implements Callable {
    /**
     * 0 loads every matching row as a list. Any other value maps only the first row.
     */
    public final int kind;
    public final r_2 dao;
    public final androidx.room.f0 statement;

    public SavedClipLoader(r_2 dao, androidx.room.f0 statement, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.a, this.statement, false);
                ArrayList list;
                try {
                    // Column positions are looked up once by name before any row is read, so the
                    // mapping does not depend on the order of the SELECT columns.
                    int idIndex = PlatformLabels.columnIndex(cursor, "id");
                    int titleIndex = PlatformLabels.columnIndex(cursor, "title");
                    int plainBodyIndex = PlatformLabels.columnIndex(cursor, "plainBody");
                    int encryptedBodyIndex = PlatformLabels.columnIndex(cursor, "encryptedBody");
                    int isProtectedIndex = PlatformLabels.columnIndex(cursor, "isProtected");
                    int isFavoriteIndex = PlatformLabels.columnIndex(cursor, "isFavorite");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int lastUsedAtUtcIndex = PlatformLabels.columnIndex(cursor, "lastUsedAtUtc");
                    int useCountIndex = PlatformLabels.columnIndex(cursor, "useCount");
                    // The list is presized to the row count. With no rows, the result is an empty
                    // list, not null.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String title = cursor.getString(titleIndex);
                        // plainBody and encryptedBody are each nullable and are read
                        // independently. No check here ties one to the other or to isProtected.
                        String plainBody = cursor.isNull(plainBodyIndex) ? null : cursor.getString(plainBodyIndex);
                        String encryptedBody = cursor.isNull(encryptedBodyIndex) ? null : cursor.getString(encryptedBodyIndex);
                        // isProtected and isFavorite are stored as integers. Any non-zero value
                        // reads as true.
                        boolean isProtected = cursor.getInt(isProtectedIndex) != 0;
                        boolean isFavorite = cursor.getInt(isFavoriteIndex) != 0;
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String lastUsedAtUtc = cursor.isNull(lastUsedAtUtcIndex) ? null : cursor.getString(lastUsedAtUtcIndex);
                        int useCount = cursor.getInt(useCountIndex);
                        list.add(new SavedClip(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount));
                    }
                } finally {
                    // This runs on success and on exception: the cursor is closed, then i() is
                    // called on the statement.
                    cursor.close();
                    this.statement.i();
                }
                return list;
            }
            default: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.a, this.statement, false);
                SavedClip savedClip;
                try {
                    int idIndex = PlatformLabels.columnIndex(cursor, "id");
                    int titleIndex = PlatformLabels.columnIndex(cursor, "title");
                    int plainBodyIndex = PlatformLabels.columnIndex(cursor, "plainBody");
                    int encryptedBodyIndex = PlatformLabels.columnIndex(cursor, "encryptedBody");
                    int isProtectedIndex = PlatformLabels.columnIndex(cursor, "isProtected");
                    int isFavoriteIndex = PlatformLabels.columnIndex(cursor, "isFavorite");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int lastUsedAtUtcIndex = PlatformLabels.columnIndex(cursor, "lastUsedAtUtc");
                    int useCountIndex = PlatformLabels.columnIndex(cursor, "useCount");
                    savedClip = null;
                    // Only the first row is mapped. With no rows, moveToFirst returns false and
                    // savedClip stays null.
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
                    cursor.close();
                    this.statement.i();
                }
                return savedClip;
            }
        }
    }
}
