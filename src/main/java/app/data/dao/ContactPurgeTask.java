/*
 * Purges one contact cache for an account, run as a Callable. The variant picks one of the owner's
 * four pooled delete statements, and the account id is bound as that statement's only parameter.
 * The delete runs inside a transaction on the owner's database. Each branch releases its statement
 * in a finally block and returns Unit instead of the deleted-row count.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs one of four shared cache statements bound to a single account id, chosen by variant, inside
 * a transaction.
 */
public final class ContactPurgeTask implements Callable<Unit> {
  /**
   * 0 deletes contacts, 1 invitations and 2 folders; any other value deletes the snapshot
   * metadata.
   */
  public final int variant;

  public final ContactsDaoImpl owner;

  public final String accountId;

  public ContactPurgeTask(ContactsDaoImpl $owner, String $accountId, int variant) {
    this.variant = variant;
    this.owner = $owner;
    this.accountId = $accountId;
  }

  @Override
  public Unit call() {
    SharedSQLiteStatement _stmtPool;
    switch (variant) {
      case 0: {
        _stmtPool = owner.deleteContactsStatement;
        final RoomDatabase _db;
        // The cast needs the owner's database to be an AppDatabase_Impl; any other type throws
        // ClassCastException before a statement is acquired.
        _db = (AppDatabase_Impl) owner.database;
        final SupportSQLiteStatement _stmt = _stmtPool.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountId);
        try {
          // If executing throws, endTransaction runs without setTransactionSuccessful, so the
          // delete is rolled back.
          _db.beginTransaction();
          try {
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
      case 1: {
        _stmtPool = owner.deleteInvitationsStatement;
        final RoomDatabase _db_1;
        _db_1 = (AppDatabase_Impl) owner.database;
        final SupportSQLiteStatement _stmt_1 = _stmtPool.acquire();
        int _argIndex_1 = 1;
        _stmt_1.bindString(_argIndex_1, accountId);
        try {
          _db_1.beginTransaction();
          try {
            _stmt_1.executeUpdateDelete();
            _db_1.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            _db_1.endTransaction();
          }
        } finally {
          _stmtPool.release(_stmt_1);
        }
      }
      case 2: {
        _stmtPool = owner.deleteFoldersStatement;
        final RoomDatabase _db_2;
        _db_2 = (AppDatabase_Impl) owner.database;
        final SupportSQLiteStatement _stmt_2 = _stmtPool.acquire();
        int _argIndex_2 = 1;
        _stmt_2.bindString(_argIndex_2, accountId);
        try {
          _db_2.beginTransaction();
          try {
            _stmt_2.executeUpdateDelete();
            _db_2.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            _db_2.endTransaction();
          }
        } finally {
          _stmtPool.release(_stmt_2);
        }
      }
      // Also reached for negative or out-of-range variants.
      default: {
        _stmtPool = owner.deleteMetaStatement;
        final RoomDatabase _db_3;
        _db_3 = (AppDatabase_Impl) owner.database;
        final SupportSQLiteStatement _stmt_3 = _stmtPool.acquire();
        int _argIndex_3 = 1;
        _stmt_3.bindString(_argIndex_3, accountId);
        try {
          _db_3.beginTransaction();
          try {
            _stmt_3.executeUpdateDelete();
            _db_3.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            _db_3.endTransaction();
          }
        } finally {
          _stmtPool.release(_stmt_3);
        }
      }
    }
  }
}
