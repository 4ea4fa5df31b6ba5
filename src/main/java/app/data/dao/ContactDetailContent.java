/*
 * Binds a key, a count and a string into an OutboxDaoImpl's pooled batchHoldAdapter statement,
 * runs it in a transaction on the dao's database and reports completion as Unit.
 */
package app.data.dao;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import kotlin.Unit;


/**
 * Variant 0 runs a three-argument outbox update in a transaction.
 */
public final class ContactDetailContent implements Callable<Object> {
  public final int variant;

  /**
   * Typed as Object, but the only constructor stores an OutboxDaoImpl here, which the casts in
   * call() rely on.
   */
  public final Object target;

  public final String key;

  public final int count;

  public final Object extra;

  /**
   * Always sets variant 0; call() has only a default branch, so the variant does not change what
   * runs.
   */
  public ContactDetailContent(int $count, OutboxDaoImpl $dao, String $key, String $value) {
    this.variant = 0;
    this.target = $dao;
    this.key = $key;
    this.count = $count;
    this.extra = $value;
  }

  @Override
  public Object call() {
    SharedSQLiteStatement _stmtPool;
    switch (variant) {
      default: {
      _stmtPool = ((OutboxDaoImpl) target).batchHoldAdapter;
      final RoomDatabase _db;
      _db = ((OutboxDaoImpl) target).database;
      final SupportSQLiteStatement _stmt = _stmtPool.acquire();
      // Bound as key, count, value at indexes 1 to 3.
      int _argIndex = 1;
      _stmt.bindString(_argIndex, key);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, count);
      _argIndex = 3;
      _stmt.bindString(_argIndex, (String) extra);
      try {
        _db.beginTransaction();
        try {
          // The changed-row count is discarded; the outer finally returns the statement to the
          // pool even if the transaction fails.
          _stmt.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt);
      }
      }
    }
  }
}
