package app.data.dao;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import sqlite.SqlStatement;
import statements.StatementPoolImpl;

/**
 * Binds two strings as parameters 1 and 2 and runs one of four pooled statements on the same
 * CacheDaoImpl inside a transaction, returning Unit. Variants 0, 1 and 2 use the eventRepository,
 * scheduler and eventStore pools. Any other value uses wallClock.
 */
public final class StringPairUpdateCall implements Callable {
    public final int variant;
    public final String first;
    public final String second;
    public final CacheDaoImpl dao;

    @Override
    public final Object call() {
        Unit unit;
        int kind = this.variant;
        Unit unitResult = null;
        switch (kind) {
            case 0:
                CacheDaoImpl cacheDaoImpl = this.dao;
                // The DAO field is cast to StatementPoolImpl whatever its declared type. A field
                // holding anything else fails here with ClassCastException.
                StatementPoolImpl pool = (StatementPoolImpl) cacheDaoImpl.eventRepository;
                AppDatabase_Impl db = (AppDatabase_Impl) cacheDaoImpl.database;
                SqlStatement statement = pool.acquire();
                // Every branch follows the same order: acquire, bind, begin, update, mark
                // successful, end the transaction, then release. The statement stays held until
                // the transaction is closed.
                statement.bindString(1, this.first);
                statement.bindString(2, this.second);
                try {
                    db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        // Without this call, endTransaction rolls the update back even though it
                        // ran.
                        db.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    unitResult = unit;
                    return unitResult;
                } finally {
                    pool.release(statement);
                }
            case 1:
                CacheDaoImpl cacheDaoImpl2 = this.dao;
                StatementPoolImpl pool2 = (StatementPoolImpl) cacheDaoImpl2.scheduler;
                AppDatabase_Impl db2 = (AppDatabase_Impl) cacheDaoImpl2.database;
                SqlStatement statement2 = pool2.acquire();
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
                CacheDaoImpl cacheDaoImpl3 = this.dao;
                StatementPoolImpl pool3 = (StatementPoolImpl) cacheDaoImpl3.eventStore;
                AppDatabase_Impl db3 = (AppDatabase_Impl) cacheDaoImpl3.database;
                SqlStatement statement3 = pool3.acquire();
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
            // Any variant value other than 0, 1 or 2 reaches this branch, including negative
            // values.
            default:
                CacheDaoImpl cacheDaoImpl4 = this.dao;
                StatementPoolImpl pool4 = (StatementPoolImpl) cacheDaoImpl4.wallClock;
                AppDatabase_Impl db4 = (AppDatabase_Impl) cacheDaoImpl4.database;
                SqlStatement statement4 = pool4.acquire();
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
     * Constructor parameters come in the order dao, first, second, variant, which is not the order
     * the fields are declared in.
     */
    public StringPairUpdateCall(CacheDaoImpl cacheDaoImpl, String str, String str2, int i) {
        this.variant = i;
        this.dao = cacheDaoImpl;
        this.first = str;
        this.second = str2;
    }
}
