/*
 * Holds the SQL text for shared, reusable statements over the contact caches, outbox items, saved
 * clips and share-link upload intents. Room's SharedSQLiteStatement calls createQuery to get the
 * text it compiles. The variant fixed at construction picks which statement that is, so one
 * instance always stands for one query.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Shared statements for the contact cache, outbox, saved clip and share-link upload tables. The
 * variant selects which SQL statement is compiled.
 */
public final class ContactCacheQueries extends SharedSQLiteStatement {
  /**
   * Final, so an instance never switches to another statement.
   */
  public final int variant;

  public ContactCacheQueries(RoomDatabase database, int variant) {
    super(database);
    this.variant = variant;
  }

  @Override
  public String createQuery() {
    switch (variant) {
      // Writes only while the stored revision still equals the last bound value, so a stale writer
      // changes zero rows instead of overwriting a newer revision.
      case 0: return "UPDATE contact_clipboard_trust SET markerHash = ?, payload = ?, revision = ?, mac = ? WHERE scopeId = ? AND revision = ?";
      case 1: return "DELETE FROM contact_cache WHERE ownerAccountId = ?";
      case 2: return "DELETE FROM contact_invitation_cache WHERE ownerAccountId = ?";
      case 3: return "DELETE FROM contact_folder_cache WHERE ownerAccountId = ?";
      case 4: return "DELETE FROM contact_snapshot_meta WHERE ownerAccountId = ?";
      case 5: return "UPDATE outbox_items SET localPath = NULL WHERE fileRecordId = ?";
      // Rows with NULL expiresAtUtc never expire; sent items whose expiry is at or before the
      // bound cutoff become expired.
      case 6: return "UPDATE outbox_items SET status = 'expired' WHERE locallyDismissed = 0 AND status = 'sent' AND expiresAtUtc IS NOT NULL AND expiresAtUtc <= ?";
      case 7: return "DELETE FROM outbox_items WHERE fileRecordId = ?";
      case 8: return "DELETE FROM outbox_items";
      case 9: return "DELETE FROM outbox_items WHERE localPath IS NULL";
      // Takes no parameter and hides every item in a terminal status at once.
      case 10: return "UPDATE outbox_items SET locallyDismissed = 1 WHERE status IN ('delivered', 'failed', 'canceled', 'expired')";
      case 11: return "UPDATE outbox_items SET bundleId = ? WHERE bundleId = ?";
      case 12: return "DELETE FROM outbox_items WHERE bundleId = ?";
      case 13: return "UPDATE outbox_items SET status = ?, ackCount = ? WHERE fileRecordId = ?";
      case 14: return "UPDATE outbox_items SET status = ?, progressPercent = ?, errorMessage = ? WHERE fileRecordId = ?";
      case 15: return "UPDATE outbox_items SET localPath = ?, status = 'failed', errorMessage = ?, locallyDismissed = 1 WHERE fileRecordId = ?";
      case 16: return "UPDATE outbox_items SET errorMessage = ? WHERE bundleId = ? AND locallyDismissed = 0 AND status IN ('queued', 'uploading')";
      // Ranks outcomes as accepted 3, ambiguous 2, definitively_rejected 1, and anything else or
      // NULL 0, then writes only on a strictly higher rank. With ambiguous stored, a new accepted
      // (3 > 2) is written and a new definitively_rejected (1) is ignored. The first placeholder
      // is ranked and the second is written, so the same outcome must be bound to both.
      case 17: return "\n        UPDATE outbox_items SET relayOutcome = CASE\n            WHEN CASE ?\n                WHEN 'accepted' THEN 3\n                WHEN 'ambiguous' THEN 2\n                WHEN 'definitively_rejected' THEN 1\n                ELSE 0\n            END > CASE relayOutcome\n                WHEN 'accepted' THEN 3\n                WHEN 'ambiguous' THEN 2\n                WHEN 'definitively_rejected' THEN 1\n                ELSE 0\n            END THEN ?\n            ELSE relayOutcome\n        END WHERE fileRecordId = ?\n        ";
      // Overwrites any outcome except accepted; a row whose relayOutcome is NULL fails the != test
      // in SQL and stays unchanged.
      case 18: return "UPDATE outbox_items SET relayOutcome = ? WHERE fileRecordId = ? AND relayOutcome != 'accepted'";
      case 19: return "UPDATE outbox_items SET status = ?, progressPercent = ?, errorMessage = ? WHERE bundleId = ?";
      // useCount is incremented in SQL rather than from a value read earlier.
      case 20: return "UPDATE saved_clips SET lastUsedAtUtc = ?, useCount = useCount + 1 WHERE id = ?";
      case 21: return "UPDATE saved_clips SET isFavorite = ? WHERE id = ?";
      case 22: return "DELETE FROM saved_clips WHERE id = ?";
      case 23: return "DELETE FROM saved_clips";
      // Moves the intent to uploading and clears lastError in the same write that stores the new
      // upload details.
      case 24: return "\n        UPDATE share_link_upload_intents\n        SET uploadId = ?, chunkSizeBytes = ?, totalChunks = ?,\n            status = 'uploading', updatedAtUtc = ?, lastError = NULL\n        WHERE operationId = ? AND ownerAccountId = ?\n        ";
      case 25: return "\n        UPDATE share_link_upload_intents\n        SET lastError = ?, updatedAtUtc = ?\n        WHERE operationId = ? AND ownerAccountId = ?\n        ";
      // Covers every variant outside 0 to 25.
      default: return "DELETE FROM share_link_upload_intents WHERE operationId = ? AND ownerAccountId = ?";
    }
  }
}
