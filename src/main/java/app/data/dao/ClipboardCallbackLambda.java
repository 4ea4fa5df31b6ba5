/*
 * Deferred outbox writes for an OutboxDaoImpl, packaged as a Callable. Variants 0 and 1 bind
 * bundleId, attempt, localPath and a message into one of the dao's pooled shared statements.
 * Variant 2 builds its SQL on each call, because the IN list grows with the number of messages.
 * Every path binds its values first, then executes inside a transaction on the dao's database, and
 * the pooled variants release their statement in an outer finally.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Variants 0 and 1 run a four-argument shared outbox update, binding NULL for a missing local path.
 * Variant 2 clears the error message of queued or uploading outbox items whose message is in the
 * given list and whose bundle id matches the bundle, path and attempt.
 */
public final class ClipboardCallbackLambda implements Callable<Object> {
  /**
   * Chooses the branch in call(); any value other than 0 or 1 takes the list-driven update.
   */
  public final int variant;

  public final OutboxDaoImpl dao;

  public final String bundleId;

  public final int attempt;

  public final String localPath;

  /**
   * Holds a String for variants 0 and 1 and a List of strings for variant 2; call() casts it to
   * match the branch it takes.
   */
  public final Object errorMessage;

  public ClipboardCallbackLambda(OutboxDaoImpl $dao, String $bundleId, int $attempt,
      String $localPath, String $errorMessage, int variant) {
    this.variant = variant;
    this.dao = $dao;
    this.bundleId = $bundleId;
    this.attempt = $attempt;
    this.localPath = $localPath;
    this.errorMessage = $errorMessage;
  }

  /**
   * Always sets variant 2, so the List reaches the only branch that casts errorMessage to a List.
   */
  public ClipboardCallbackLambda(OutboxDaoImpl $dao, List $errorMessage, String $bundleId,
      String $localPath, int $attempt) {
    this.variant = 2;
    this.dao = $dao;
    this.errorMessage = $errorMessage;
    this.bundleId = $bundleId;
    this.localPath = $localPath;
    this.attempt = $attempt;
  }

  @Override
  public Object call() {
    SharedSQLiteStatement _stmtPool;
    RoomDatabase _db;
    int _argIndex;
    switch (variant) {
      case 0: {
      _stmtPool = dao.batchDismissAdapter;
      _db = dao.database;
      // The shared pool reuses one compiled statement; the outer finally releases it even if
      // beginning or running the transaction throws.
      final SupportSQLiteStatement _stmt = _stmtPool.acquire();
      _argIndex = 1;
      _stmt.bindString(_argIndex, bundleId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, attempt);
      _argIndex = 3;
      // A null localPath is bound as SQL NULL rather than passed to bindString.
      if (localPath == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, localPath);
      }
      _argIndex = 4;
      _stmt.bindString(_argIndex, (String) errorMessage);
      try {
        _db.beginTransaction();
        try {
          // The changed-row count is dropped, and completion is reported only as Unit.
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
      _stmtPool = dao.outcomeAdapter;
      _db = dao.database;
      final SupportSQLiteStatement _stmt_1 = _stmtPool.acquire();
      _argIndex = 1;
      _stmt_1.bindString(_argIndex, bundleId);
      _argIndex = 2;
      _stmt_1.bindLong(_argIndex, attempt);
      _argIndex = 3;
      if (localPath == null) {
        _stmt_1.bindNull(_argIndex);
      } else {
        _stmt_1.bindString(_argIndex, localPath);
      }
      _argIndex = 4;
      _stmt_1.bindString(_argIndex, (String) errorMessage);
      try {
        _db.beginTransaction();
        try {
          // Unlike variant 0, this returns the number of changed rows to the caller.
          final Integer _result = _stmt_1.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return _result;
        } finally {
          _db.endTransaction();
        }
      } finally {
        _stmtPool.release(_stmt_1);
      }
      }
      default: {
      final StringBuilder _stringBuilder = new StringBuilder();
      _stringBuilder.append("UPDATE outbox_items SET errorMessage = NULL WHERE errorMessage IN (");
      final List<String> _inputSize = (List<String>) errorMessage;
      final int _size = _inputSize.size();
      // Adds one comma-separated placeholder per message, so the IN list has as many slots as the
      // loop below binds; an empty list adds none.
      androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _size);
      _stringBuilder.append(")");
      // Two bundleId shapes are matched: a LIKE on 'batch:%:' then bundleId, ':%', localPath, ':'
      // and attempt, or an exact 'batch:pending:' then bundleId, localPath, attempt and ':fresh',
      // joined with colons and assembled with || from bound values.
      _stringBuilder.append(" AND (bundleId LIKE 'batch:%:' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" || ':%' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" || ':' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" OR bundleId = 'batch:pending:' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" || ':' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" || ':' || ");
      _stringBuilder.append("?");
      _stringBuilder.append(" || ':fresh') AND locallyDismissed = 0 AND status IN ('queued', 'uploading')");
      final String _sql = _stringBuilder.toString();
      final RoomDatabase _db_1;
      _db_1 = dao.database;
      // Compiled fresh instead of taken from a pool, because the SQL text changes with the list
      // size.
      final SupportSQLiteStatement _stmt_2 = _db_1.compileStatement(_sql);
      int _argIndex_1 = 1;
      for (final String _item : _inputSize) {
        _stmt_2.bindString(_argIndex_1, _item);
        _argIndex_1++;
      }
      // The six trailing parameters start right after the list. With two messages they fill
      // indexes 3 to 8: bundleId 3, localPath 4, attempt 5, then the same three again at 6, 7 and
      // 8 for the pending shape.
      int _argIndex_2 = 1 + _size;
      _stmt_2.bindString(_argIndex_2, bundleId);
      _argIndex_2 = 2 + _size;
      _stmt_2.bindString(_argIndex_2, localPath);
      _argIndex_2 = 3 + _size;
      _stmt_2.bindLong(_argIndex_2, attempt);
      _argIndex_2 = 4 + _size;
      _stmt_2.bindString(_argIndex_2, bundleId);
      _argIndex_2 = 5 + _size;
      _stmt_2.bindString(_argIndex_2, localPath);
      _argIndex_2 = 6 + _size;
      _stmt_2.bindLong(_argIndex_2, attempt);
      // Only execution is inside the transaction; compiling and binding happen before it begins.
      _db_1.beginTransaction();
      try {
        final Integer _result_1 = _stmt_2.executeUpdateDelete();
        _db_1.setTransactionSuccessful();
        return _result_1;
      } finally {
        _db_1.endTransaction();
      }
      }
    }
  }
}
