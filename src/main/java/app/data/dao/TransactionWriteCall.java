/*
 * Wraps a parameterless write as a Callable. The DAO's pooled statement is acquired, executed
 * between beginTransaction and endTransaction, and then released, and Unit.INSTANCE is returned on
 * success. The caller must pair target with the variant that matches its runtime type.
 */
package app.data.dao;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.SharedSQLiteStatement;

/**
 * Runs one update or delete statement that takes no parameters inside a database transaction and
 * returns Unit. variant picks the target type and its pooled statement: 0 uses CachedDeviceDaoImpl,
 * 1 uses CachedFileDaoImpl, and any other value uses SavedClipDaoImpl.
 */
public final class TransactionWriteCall implements Callable {
    public final int variant;
    /**
     * Held as Object; the branch chosen by variant decides the cast.
     */
    public final Object target;

    @Override
    public final Object call() {
        Unit unit;
        int kind = this.variant;
        // Unit.INSTANCE is fetched once and shared by all three branches.
        Unit unitValue = Unit.INSTANCE;
        switch (kind) {
            case 0:
                CachedDeviceDaoImpl clipboardExecutors = (CachedDeviceDaoImpl) this.target;
                SharedSQLiteStatement pool = clipboardExecutors.deleteAllStatement;
                AppDatabase_Impl db = (AppDatabase_Impl) clipboardExecutors.database;
                SupportSQLiteStatement statement = pool.acquire();
                try {
                    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the write back; the exception then passes through the
                    // outer finally, which still returns the statement to its pool.
                    db.beginTransaction();
                    try {
                        // The affected-row count is discarded; the result is Unit whether zero or
                        // many rows changed.
                        statement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        unit = unitValue;
                    } finally {
                        db.endTransaction();
                    }
                    return unit;
                } finally {
                    pool.release(statement);
                }
            case 1:
                CachedFileDaoImpl cacheDaoImpl = (CachedFileDaoImpl) this.target;
                SharedSQLiteStatement pool2 = cacheDaoImpl.deleteAllStatement;
                AppDatabase_Impl db2 = (AppDatabase_Impl) cacheDaoImpl.database;
                SupportSQLiteStatement statement2 = pool2.acquire();
                try {
                    db2.beginTransaction();
                    try {
                        statement2.executeUpdateDelete();
                        db2.setTransactionSuccessful();
                        unit = unitValue;
                    } finally {
                        db2.endTransaction();
                    }
                    return unit;
                } finally {
                    pool2.release(statement2);
                }
            // Every variant other than 0 or 1 lands here, so target must then be an SavedClipDaoImpl or the
            // cast throws ClassCastException.
            default:
                SavedClipDaoImpl contactCacheWrite = (SavedClipDaoImpl) this.target;
                // This pool is typed ContactCacheQueries rather than SharedSQLiteStatement, but it
                // is used with the same acquire and release calls.
                ContactCacheQueries queries = contactCacheWrite.deleteAllStatement;
                // The database is used without a cast here, unlike in the other two branches.
                AppDatabase_Impl db3 = contactCacheWrite.database;
                SupportSQLiteStatement statement3 = queries.acquire();
                try {
                    db3.beginTransaction();
                    try {
                        statement3.executeUpdateDelete();
                        db3.setTransactionSuccessful();
                        unit = unitValue;
                    } finally {
                        db3.endTransaction();
                    }
                    return unit;
                } finally {
                    queries.release(statement3);
                }
        }
    }

    /**
     * No validation happens here; target and variant are matched only when call() casts.
     */
    public TransactionWriteCall(Object obj, int i) {
        this.variant = i;
        this.target = obj;
    }
}
