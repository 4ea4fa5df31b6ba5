/*
 * Sets a boolean column on one row found by a string id, using the DAO's shared favoriteStatement.
 * The flag is bound as parameter 1 and the id as parameter 2. The update then runs in a
 * transaction on the DAO's database and Unit is returned. The outer finally hands the statement
 * back to its owner after the transaction has ended, whether or not the update throws.
 */
package app.data.dao;

import androidx.room.RoomDatabase;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import androidx.sqlite.db.SupportSQLiteStatement;

/** Binds a flag (as 0/1) and an id to a shared statement and executes it in a transaction. */
public final class BooleanStringUpdateCallable implements Callable {
    public final SavedClipDaoImpl dao;
    public final boolean active;
    public final String id;

    public BooleanStringUpdateCallable(SavedClipDaoImpl dao, boolean active, String id) {
        this.dao = dao;
        this.active = active;
        this.id = id;
    }

    @Override
    public final Object call() {
        androidx.room.SharedSQLiteStatement sharedStatement = this.dao.favoriteStatement;
        RoomDatabase database = this.dao.database;
        SupportSQLiteStatement boundStatement = sharedStatement.acquire();
        // true binds 1 and false binds 0.
        boundStatement.bindLong(1, (long) (this.active ? 1 : 0));
        boundStatement.bindString(2, this.id);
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
            sharedStatement.release(boundStatement);
        }
        return unit;
    }
}
