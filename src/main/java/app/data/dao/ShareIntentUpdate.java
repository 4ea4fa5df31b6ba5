/*
 * Deferred update through a ContactClipboardTrustDaoImpl. Six values are bound into the owner's
 * pooled updateStatement, the update runs inside a transaction, and the changed-row count is
 * returned. The statement is released back to the pool in a finally block.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;


import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

/**
 * Binds six values to the owner's shared update statement and runs it inside a transaction,
 * returning the number of changed rows.
 */
public final class ShareIntentUpdate implements Callable<Integer> {
  public final ContactClipboardTrustDaoImpl owner;

  public final String operationId;

  public final String ownerAccountId;

  public final long chunkSizeBytes;

  public final String uploadId;

  public final String lastError;

  public final long totalChunks;

  public ShareIntentUpdate(ContactClipboardTrustDaoImpl $owner, String $operationId,
      String $ownerAccountId, long $chunkSizeBytes, String $uploadId, String $lastError,
      long $totalChunks) {
    this.owner = $owner;
    this.operationId = $operationId;
    this.ownerAccountId = $ownerAccountId;
    this.chunkSizeBytes = $chunkSizeBytes;
    this.uploadId = $uploadId;
    this.lastError = $lastError;
    this.totalChunks = $totalChunks;
  }

  @Override
  public Integer call() {
    SharedSQLiteStatement _stmtPool;
    _stmtPool = owner.updateStatement;
    RoomDatabase _db;
    // Needs the owner's database to be an AppDatabase_Impl; any other type makes the cast throw
    // before a statement is acquired.
    _db = (AppDatabase_Impl) owner.database;
    final SupportSQLiteStatement _stmt = _stmtPool.acquire();
    // Bound as operationId, ownerAccountId, chunkSizeBytes, uploadId, lastError, totalChunks at
    // indexes 1 to 6; this order must line up with the placeholders of the owner's statement.
    int _argIndex = 1;
    _stmt.bindString(_argIndex, operationId);
    _argIndex = 2;
    _stmt.bindString(_argIndex, ownerAccountId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, chunkSizeBytes);
    _argIndex = 4;
    _stmt.bindString(_argIndex, uploadId);
    _argIndex = 5;
    _stmt.bindString(_argIndex, lastError);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, totalChunks);
    try {
      _db.beginTransaction();
      try {
        // Zero means no row matched.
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
