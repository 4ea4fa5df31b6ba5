/*
 * Runs one of three parameterless write statements held by an OutboxDaoImpl, chosen by kind: 0
 * uses clearStatement, 1 uses resetStatement and any other value uses deleteStatement. Each branch
 * acquires its statement and runs it inside a transaction that commits only if executeUpdateDelete
 * returns normally. It then ends the transaction and releases the statement back to its owner.
 * Kinds 0 and 1 return Unit, and the last returns the number of rows changed as an Integer.
 */
package app.data.dao;

import androidx.room.RoomDatabase;

import java.util.concurrent.Callable;

import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Executes one of the parameterless statements of {@link OutboxDaoImpl} in a transaction.
 * The last variant returns the affected row count.
 */
public final class ClearTableCallable implements Callable {
    /**
     * Selects the branch in call(); any value other than 0 or 1, including negatives, runs the
     * delete statement.
     */
    public final int kind;
    public final OutboxDaoImpl dao;

    public ClearTableCallable(OutboxDaoImpl dao, int kind) {
        this.kind = kind;
        this.dao = dao;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                ContactCacheQueries clearStatement = this.dao.clearStatement;
                RoomDatabase database = this.dao.database;
                // The bound statement is obtained before the transaction begins. The outer finally
                // passes it to release() even if beginTransaction or the update throws.
                SupportSQLiteStatement boundStatement = clearStatement.acquire();
                Unit unit;
                try {
                    database.beginTransaction();
                    try {
                        boundStatement.executeUpdateDelete();
                        // Marks the transaction for commit; if executeUpdateDelete throws, this is
                        // skipped and endTransaction rolls the work back.
                        database.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    clearStatement.release(boundStatement);
                }
                return unit;
            }
            case 1: {
                ContactCacheQueries resetStatement = this.dao.resetStatement;
                RoomDatabase database = this.dao.database;
                SupportSQLiteStatement boundStatement = resetStatement.acquire();
                Unit unit;
                try {
                    database.beginTransaction();
                    try {
                        boundStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        unit = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    resetStatement.release(boundStatement);
                }
                return unit;
            }
            default: {
                ContactCacheQueries deleteStatement = this.dao.deleteStatement;
                RoomDatabase database = this.dao.database;
                SupportSQLiteStatement boundStatement = deleteStatement.acquire();
                Integer count;
                try {
                    database.beginTransaction();
                    try {
                        // The int row count is boxed to Integer; if the update throws, count is
                        // never assigned and the exception propagates instead of a value being
                        // returned.
                        count = boundStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    deleteStatement.release(boundStatement);
                }
                return count;
            }
        }
    }
}
