package app.data.dao;

import androidx.room.RoomDatabase;

import app.clipboard.codec.UploadIntentStore;

import com.google.crypto.tink.internal.r_2;
import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import sqlite.BoundStatement;

/**
 * Binds two strings to a shared statement of the given DAO and executes it in a transaction.
 * Kind 0 uses an {@link r_2} target and returns {@link Unit}; otherwise an {@link UploadIntentStore}
 * target is used and the affected row count is returned.
 */
public final class StringUpdateCallable implements Callable {
    public final int kind;
    /**
     * Its type depends on kind: r_2 for 0, UploadIntentStore for any other value. A mismatch fails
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
                r_2 dao = (r_2) this.target;
                androidx.room.k0_2 sharedStatement = (DaoStatement) dao.b;
                RoomDatabase database = (AppDatabase_Impl) dao.a;
                BoundStatement boundStatement = sharedStatement.a();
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
                    sharedStatement.l(boundStatement);
                }
                return unit;
            }
            default: {
                UploadIntentStore uploadIntentStore = (UploadIntentStore) this.target;
                androidx.room.k0_2 sharedStatement = (DaoStatement) uploadIntentStore.state;
                RoomDatabase database = (AppDatabase_Impl) uploadIntentStore.owner;
                BoundStatement boundStatement = sharedStatement.a();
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
                    sharedStatement.l(boundStatement);
                }
                return count;
            }
        }
    }
}
