/*
 * Deferred outbox write keyed by one account id. The variant picks one of an OutboxDaoImpl's four
 * pooled statements, binds the id at index 1 and runs it in a transaction on the dao's database.
 * Each branch releases its statement in an outer finally. Variants 0 to 2 return the changed-row
 * count, and any other variant returns Unit, so callers get an Integer or Unit depending on the
 * variant.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs one of four shared outbox statements bound to a single account id, chosen by variant. The
 * first three return the number of changed rows, the last one returns Unit.
 */
public final class SessionUpdater implements Callable<Object> {
  /**
   * 0 uses batchItemAdapter, 1 fileAdapter and 2 queueAdapter; any other value uses
   * historyAdapter.
   */
  public final int variant;

  public final OutboxDaoImpl dao;

  public final String ownerAccountId;

  public SessionUpdater(OutboxDaoImpl $dao, String $ownerAccountId, int variant) {
    this.variant = variant;
    this.dao = $dao;
    this.ownerAccountId = $ownerAccountId;
  }

  @Override
  public Object call() {
    SharedSQLiteStatement _stmtPool;
    RoomDatabase _db;
    int _argIndex;
    switch (variant) {
      case 0: {
      _stmtPool = dao.batchItemAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt = _stmtPool.acquire();
      _argIndex = 1;
      _stmt.bindString(_argIndex, ownerAccountId);
      try {
        _db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          _db.setTransactionSuccessful();
          // Zero when no item matched the account.
          return _result;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt);
      }
      }
      case 1: {
      _stmtPool = dao.fileAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_1 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_1.bindString(_argIndex, ownerAccountId);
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
      _stmtPool = dao.queueAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_2 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_2.bindString(_argIndex, ownerAccountId);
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
      _stmtPool = dao.historyAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_3 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_3.bindString(_argIndex, ownerAccountId);
      try {
        _db.beginTransaction();
        try {
          // Only this branch drops the count, which is why call() is typed to return Object rather
          // than Integer.
          _stmt_3.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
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
