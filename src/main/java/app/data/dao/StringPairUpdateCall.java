/*
 * Each call() runs a single write on the DAO's database. The chosen pooled statement is acquired,
 * both strings are bound, and the update runs between beginTransaction and endTransaction, with
 * the statement returned to its pool afterwards. Variant 0 uses markSeenStatement, 1 uses
 * markLocallyDismissedStatement, 2 uses markLocalCopyMissingStatement, and any other value uses
 * deleteStatement. The affected-row count from executeUpdateDelete is discarded.
 */
package app.data.dao;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.SharedSQLiteStatement;

/**
 * Binds two strings as parameters 1 and 2 and runs one of four pooled statements on the same
 * CachedFileDaoImpl inside a transaction, returning Unit. Variants 0, 1 and 2 use the eventRepository,
 * scheduler and eventStore pools. Any other value uses wallClock.
 */
public final class StringPairUpdateCall implements Callable {
    /**
     * Set once in the constructor; out-of-range values such as 3 or -1 all run deleteStatement.
     */
    public final int variant;
    public final String first;
    public final String second;
    public final CachedFileDaoImpl dao;

    @Override
    public final Object call() {
        Unit unit;
        int kind = this.variant;
        // Starts null, but every branch returns Unit.INSTANCE on success; on failure an exception
        // propagates instead.
        Unit unitResult = null;
        switch (kind) {
            case 0:
                CachedFileDaoImpl cacheDaoImpl = this.dao;
                // The DAO field is cast to SharedSQLiteStatement whatever its declared type. A field
                // holding anything else fails here with ClassCastException.
                SharedSQLiteStatement pool = cacheDaoImpl.markSeenStatement;
                // The database is cast to AppDatabase_Impl in each branch; a DAO whose database
                // has another runtime type fails here.
                AppDatabase_Impl db = (AppDatabase_Impl) cacheDaoImpl.database;
                SupportSQLiteStatement statement = pool.acquire();
                // Parameters bind by position, first to placeholder 1 and second to 2; there is no
                // null branch, so both strings go straight to bindString.
                statement.bindString(1, this.first);
                statement.bindString(2, this.second);
                try {
                    // endTransaction in the inner finally commits only if setTransactionSuccessful
                    // ran; if executeUpdateDelete throws, the write is rolled back and the
                    // exception leaves call().
                    db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    unitResult = unit;
                    return unitResult;
                } finally {
                    // As the outer finally, this runs after endTransaction, so the statement goes
                    // back to the pool whether the write committed or rolled back.
                    pool.release(statement);
                }
            case 1:
                CachedFileDaoImpl cacheDaoImpl2 = this.dao;
                // Same sequence as variant 0; only the pool differs.
                SharedSQLiteStatement pool2 = cacheDaoImpl2.markLocallyDismissedStatement;
                AppDatabase_Impl db2 = (AppDatabase_Impl) cacheDaoImpl2.database;
                SupportSQLiteStatement statement2 = pool2.acquire();
                statement2.bindString(1, this.first);
                statement2.bindString(2, this.second);
                try {
                    db2.beginTransaction();
                    try {
                        statement2.executeUpdateDelete();
                        db2.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db2.endTransaction();
                    }
                    unitResult = unit;
                    return unitResult;
                } finally {
                    pool2.release(statement2);
                }
            case 2:
                CachedFileDaoImpl cacheDaoImpl3 = this.dao;
                SharedSQLiteStatement pool3 = cacheDaoImpl3.markLocalCopyMissingStatement;
                AppDatabase_Impl db3 = (AppDatabase_Impl) cacheDaoImpl3.database;
                SupportSQLiteStatement statement3 = pool3.acquire();
                statement3.bindString(1, this.first);
                statement3.bindString(2, this.second);
                try {
                    db3.beginTransaction();
                    try {
                        statement3.executeUpdateDelete();
                        db3.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db3.endTransaction();
                    }
                    unitResult = unit;
                    return unitResult;
                } finally {
                    pool3.release(statement3);
                }
            default:
                CachedFileDaoImpl cacheDaoImpl4 = this.dao;
                // deleteStatement takes the same two string parameters as the other three pools.
                SharedSQLiteStatement pool4 = cacheDaoImpl4.deleteStatement;
                AppDatabase_Impl db4 = (AppDatabase_Impl) cacheDaoImpl4.database;
                SupportSQLiteStatement statement4 = pool4.acquire();
                statement4.bindString(1, this.first);
                statement4.bindString(2, this.second);
                try {
                    db4.beginTransaction();
                    try {
                        statement4.executeUpdateDelete();
                        db4.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db4.endTransaction();
                    }
                    unitResult = unit;
                    return unitResult;
                } finally {
                    pool4.release(statement4);
                }
        }
    }

    /**
     * Fields are stored as given, with no checks on the strings.
     */
    public StringPairUpdateCall(CachedFileDaoImpl cacheDaoImpl, String str, String str2, int i) {
        this.variant = i;
        this.dao = cacheDaoImpl;
        this.first = str;
        this.second = str2;
    }
}
