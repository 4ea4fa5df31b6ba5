package app.data.dao;

import androidx.room.RoomDatabase;

import com.google.crypto.tink.internal.r_2;
import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;
import sqlite.BoundStatement;

/** Binds a flag (as 0/1) and an id to a shared statement and executes it in a transaction. */
public final class BooleanStringUpdateCallable implements Callable {
    public final r_2 dao;
    public final boolean active;
    public final String id;

    public BooleanStringUpdateCallable(r_2 dao, boolean active, String id) {
        this.dao = dao;
        this.active = active;
        this.id = id;
    }

    @Override
    public final Object call() {
        androidx.room.k0_2 sharedStatement = (DaoStatement) this.dao.c;
        RoomDatabase database = (AppDatabase_Impl) this.dao.a;
        BoundStatement boundStatement = sharedStatement.a();
        // SQLite has no boolean type, so true binds as 1 and false as 0.
        boundStatement.bindLong(1, (long) (this.active ? 1 : 0));
        // The id fills placeholder 2, so the statement's SQL must take the flag first.
        boundStatement.bindString(2, this.id);
        Unit unit;
        try {
            database.beginTransaction();
            try {
                boundStatement.executeUpdateDelete();
                // The transaction is marked successful only after the update returns. Otherwise
                // endTransaction rolls it back.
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
}
