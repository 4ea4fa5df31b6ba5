/*
 * Deferred outbox write that binds two strings into one of an OutboxDaoImpl's four pooled
 * statements and returns the changed-row count. The variant picks the statement. Each branch binds
 * before opening a transaction, executes inside it, and releases the statement in an outer
 * finally.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

/**
 * Runs one of four shared outbox statements, chosen by variant, inside a transaction and returns
 * the number of changed rows.
 */
public final class SendError implements Callable<Integer> {
  /**
   * 0 uses batchAdapter, 1 statusAdapter and 2 bundleAdapter; any other value uses
   * transferAdapter.
   */
  public final int variant;

  public final OutboxDaoImpl dao;

  /**
   * Bound first in every branch, and bound twice in variant 2.
   */
  public final String clipId;

  public final String value;

  public SendError(int variant, OutboxDaoImpl $dao, String $clipId, String $value) {
    this.variant = variant;
    this.dao = $dao;
    this.clipId = $clipId;
    this.value = $value;
  }

  @Override
  public Integer call() {
    SharedSQLiteStatement _stmtPool;
    RoomDatabase _db;
    int _argIndex;
    switch (variant) {
      case 0: {
      _stmtPool = dao.batchAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt = _stmtPool.acquire();
      _argIndex = 1;
      // clipId goes to index 1 and value to index 2.
      _stmt.bindString(_argIndex, clipId);
      _argIndex = 2;
      _stmt.bindString(_argIndex, value);
      try {
        _db.beginTransaction();
        try {
          // Boxed into an Integer so the count can be returned through Callable.
          final Integer _result = _stmt.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return _result;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt);
      }
      }
      case 1: {
      _stmtPool = dao.statusAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_1 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_1.bindString(_argIndex, clipId);
      _argIndex = 2;
      _stmt_1.bindString(_argIndex, value);
      try {
        _db.beginTransaction();
        try {
          final Integer _result_1 = _stmt_1.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return _result_1;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt_1);
      }
      }
      case 2: {
      _stmtPool = dao.bundleAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_2 = _stmtPool.acquire();
      _argIndex = 1;
      // Here clipId fills both indexes 1 and 2 and value moves to index 3, for a statement with
      // three placeholders.
      _stmt_2.bindString(_argIndex, clipId);
      _argIndex = 2;
      _stmt_2.bindString(_argIndex, clipId);
      _argIndex = 3;
      _stmt_2.bindString(_argIndex, value);
      try {
        _db.beginTransaction();
        try {
          final Integer _result_2 = _stmt_2.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return _result_2;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt_2);
      }
      }
      default: {
      _stmtPool = dao.transferAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_3 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_3.bindString(_argIndex, clipId);
      _argIndex = 2;
      _stmt_3.bindString(_argIndex, value);
      try {
        _db.beginTransaction();
        try {
          // If execution throws, endTransaction rolls back without a successful mark, and the
          // outer finally still releases the statement.
          final Integer _result_3 = _stmt_3.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return _result_3;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt_3);
      }
      }
    }
  }
}
