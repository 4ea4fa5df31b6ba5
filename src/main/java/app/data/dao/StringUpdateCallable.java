package app.data.dao;

import androidx.room.RoomDatabase;


import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds two strings to a shared statement of the given DAO and executes it in a transaction.
 * Kind 0 uses a {@link SavedClipDaoImpl} target and returns {@link Unit}; otherwise a {@link ShareLinkUploadIntentDaoImpl}
 * target is used and the affected row count is returned.
 */
public final class StringUpdateCallable implements Callable {
    public final int kind;
    /**
     * Its type depends on kind: SavedClipDaoImpl for 0, ShareLinkUploadIntentDaoImpl for any other value. A mismatch fails
     * with ClassCastException in call().
     */
    public final Object target;
    public final String nickname;
    public final String minRevision;

    /**
     * The two strings come before kind and target. Their order decides which SQL placeholder each
     * one fills.
     */
    public StringUpdateCallable(String nickname, String minRevision, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.nickname = nickname;
        this.minRevision = minRevision;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                SavedClipDaoImpl dao = (SavedClipDaoImpl) this.target;
                androidx.room.SharedSQLiteStatement sharedStatement = dao.markUsedStatement;
                RoomDatabase database = dao.database;
                SupportSQLiteStatement boundStatement = sharedStatement.acquire();
                // The first constructor string binds to placeholder 1 and the second to
                // placeholder 2, so swapping the arguments swaps the parameters.
                boundStatement.bindString(1, this.nickname);
                boundStatement.bindString(2, this.minRevision);
                Unit unit;
                try {
                    database.beginTransaction();
                    try {
                        // A throw here skips setTransactionSuccessful, so endTransaction rolls the
                        // change back.
                        boundStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatement.release(boundStatement);
                }
                return unit;
            }
            default: {
                ShareLinkUploadIntentDaoImpl uploadIntentStore = (ShareLinkUploadIntentDaoImpl) this.target;
                androidx.room.SharedSQLiteStatement sharedStatement = uploadIntentStore.deleteStatement;
                RoomDatabase database = uploadIntentStore.database;
                SupportSQLiteStatement boundStatement = sharedStatement.acquire();
                boundStatement.bindString(1, this.nickname);
                boundStatement.bindString(2, this.minRevision);
                Integer count;
                try {
                    database.beginTransaction();
                    try {
                        // This returns the number of changed rows, whereas kind 0 discards that
                        // count and returns Unit.
                        count = boundStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatement.release(boundStatement);
                }
                return count;
            }
        }
    }
}
