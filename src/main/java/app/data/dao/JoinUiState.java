/*
 * Writes a batch of rows through one of a ContactsDaoImpl's upsert adapters, chosen by variant.
 * The write runs inside a single transaction, so a failure partway through rolls back the whole
 * list. The adapters cover contacts, invitations and folders, and Unit is returned on success.
 */
package app.data.dao;

import androidx.room.RoomDatabase;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Hands the list to one of three of the owner's adapters, chosen by variant, inside a transaction.
 */
public final class JoinUiState implements Callable<Unit> {
  /**
   * 0 selects contacts and 1 invitations; any other value selects folders.
   */
  public final int variant;

  public final ContactsDaoImpl owner;

  /**
   * Raw List passed through as is; its elements must suit the adapter the variant picks.
   */
  public final List items;

  public JoinUiState(ContactsDaoImpl $owner, List $items, int variant) {
    this.variant = variant;
    this.owner = $owner;
    this.items = $items;
  }

  @Override
  public Unit call() {
    RoomDatabase _db;
    switch (variant) {
      case 0: {
      _db = (AppDatabase_Impl) owner.database;
      _db.beginTransaction();
      try {
        // If upsert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of the batch.
        owner.contactUpsertAdapter.upsert(items);
        _db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        _db.endTransaction();
      }
      }
      case 1: {
      _db = (AppDatabase_Impl) owner.database;
      _db.beginTransaction();
      try {
        owner.invitationUpsertAdapter.upsert(items);
        _db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        _db.endTransaction();
      }
      }
      default: {
      _db = (AppDatabase_Impl) owner.database;
      _db.beginTransaction();
      try {
        owner.folderUpsertAdapter.upsert(items);
        _db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        _db.endTransaction();
      }
      }
    }
  }
}
