/*
 * Deferred write against a ContactClipboardApplyJournalDaoImpl. Five values are bound into the
 * holder's pooled updateStatement, the update runs inside a transaction on the holder's database,
 * and the changed-row count is returned. The statement goes back to the pool in a finally block
 * whether or not the transaction succeeds.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;

/**
 * Binds five values to the holder's shared update statement and runs it inside a transaction,
 * returning the number of changed rows.
 */
public final class ScopedRevisionUpdate implements Callable<Integer> {
  public final ContactClipboardApplyJournalDaoImpl holder;

  public final String scopeId;

  public final long revision;

  public final String markerHash;

  public final String payload;

  public final long updatedAtUtc;

  public ScopedRevisionUpdate(ContactClipboardApplyJournalDaoImpl $holder, String $scopeId,
      long $revision, String $markerHash, String $payload, long $updatedAtUtc) {
    this.holder = $holder;
    this.scopeId = $scopeId;
    this.revision = $revision;
    this.markerHash = $markerHash;
    this.payload = $payload;
    this.updatedAtUtc = $updatedAtUtc;
  }

  @Override
  public Integer call() {
    SharedSQLiteStatement _stmtPool;
    _stmtPool = holder.updateStatement;
    RoomDatabase _db;
    _db = holder.database;
    final SupportSQLiteStatement _stmt = _stmtPool.acquire();
    // Bound as scopeId, revision, markerHash, payload, updatedAtUtc at indexes 1 to 5; this order
    // has to match the placeholders of the holder's statement.
    int _argIndex = 1;
    _stmt.bindString(_argIndex, scopeId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, revision);
    _argIndex = 3;
    _stmt.bindString(_argIndex, markerHash);
    _argIndex = 4;
    _stmt.bindString(_argIndex, payload);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, updatedAtUtc);
    try {
      _db.beginTransaction();
      try {
        // A result of 0 means no row met the statement's conditions.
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
}
