/*
 * Runs a three-parameter write as a Callable against one of two DAO types held in target. Variant
 * 0 casts target to CachedFileDaoImpl, uses markDownloadedStatement and returns Unit. Any other
 * variant casts it to OutboxDaoImpl, uses localPathAdapter and returns the affected-row count as
 * an Integer. Both paths acquire a pooled statement, bind three strings, execute in a transaction
 * and release the statement.
 */
package app.data.dao;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.SharedSQLiteStatement;

public final class StringRowUpdateCall implements Callable {
    public final String first;
    public final String second;
    public final String third;
    public final int variant;
    /**
     * Declared as Object because its type depends on variant; a mismatched pair fails with
     * ClassCastException at the cast in call().
     */
    public final Object target;

    public StringRowUpdateCall(String str, String str2, String str3, int i, Object obj) {
        this.variant = i;
        this.target = obj;
        this.first = str;
        this.second = str2;
        this.third = str3;
    }

    @Override
    public final Object call() {
        Unit unit;
        int kind = this.variant;
        Unit unitResult = null;
        switch (kind) {
            case 0:
                CachedFileDaoImpl cacheDaoImpl = (CachedFileDaoImpl) this.target;
                SharedSQLiteStatement pool = cacheDaoImpl.markDownloadedStatement;
                AppDatabase_Impl db = (AppDatabase_Impl) cacheDaoImpl.database;
                SupportSQLiteStatement statement = pool.acquire();
                // All three strings go through bindString with no null branch, unlike the other
                // variant's first parameter.
                statement.bindString(1, this.first);
                statement.bindString(2, this.second);
                statement.bindString(3, this.third);
                try {
                    db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    pool.release(statement);
                }
                unitResult = unit;
                return unitResult;
            default:
                OutboxDaoImpl outboxDaoImpl = (OutboxDaoImpl) this.target;
                SharedSQLiteStatement pool2 = outboxDaoImpl.localPathAdapter;
                RoomDatabase db2 = outboxDaoImpl.database;
                SupportSQLiteStatement statement2 = pool2.acquire();
                // A null first binds SQL NULL to placeholder 1; second and third are always bound
                // as strings.
                if (this.first == null) {
                    statement2.bindNull(1);
                } else {
                    statement2.bindString(1, this.first);
                }
                statement2.bindString(2, this.second);
                statement2.bindString(3, this.third);
                try {
                    db2.beginTransaction();
                    try {
                        // Boxes the row count from executeUpdateDelete: an update matching 2 rows
                        // returns Integer 2, and one matching none returns Integer 0. The value is
                        // returned only after setTransactionSuccessful, and endTransaction then
                        // commits.
                        Integer valueOf = Integer.valueOf(statement2.executeUpdateDelete());
                        db2.setTransactionSuccessful();
                        return valueOf;
                    } finally {
                        db2.endTransaction();
                    }
                } finally {
                    pool2.release(statement2);
                }
        }
    }
}
