/*
 * Runs a prepared Room query against the contacts DAO's database and turns the resulting rows into
 * cache objects, with kind choosing both the expected columns and the result shape. It returns
 * lists of CachedContact, CachedContactInvitation or CachedContactFolder, or a single
 * CachedContact or ContactSnapshotMeta that is null when no row matches. Each branch follows the
 * same order: query, resolve all column indexes by name, read rows, then close the cursor and
 * release the query in a finally. Because the query is released at the end, one instance serves
 * one call().
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedContact;
import com.pritabex.app.data.db.CachedContactFolder;
import com.pritabex.app.data.db.CachedContactInvitation;
import com.pritabex.app.data.db.ContactSnapshotMeta;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Runs one of the contact queries, chosen by {@link #kind}, and maps the rows:
 * 0 = all contacts, 1 = single contact, 2 = invitations, 3 = folders, otherwise the snapshot metadata.
 */
public final class ContactLoader implements Callable {
    /**
     * Chooses the branch in call(); values 0 to 3 are the listed shapes, and every other value,
     * including negatives, reads snapshot metadata. The query held in statement must select the
     * columns that branch looks up.
     */
    public final int kind;
    /**
     * Only its database field is used; call() casts it to AppDatabase_Impl, so a database of any
     * other RoomDatabase type fails with ClassCastException before the query runs.
     */
    public final ContactsDaoImpl dao;
    /**
     * Prepared and bound by the caller; call() releases it in every branch, which hands it back to
     * Room's shared query pool, so it must not be reused afterwards.
     */
    public final androidx.room.RoomSQLiteQuery statement;

    public ContactLoader(ContactsDaoImpl dao, androidx.room.RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // false tells Room not to copy the cursor, and null passes no cancellation signal.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                ArrayList list;
                try {
                    // Each index is looked up by column name before any row is read, so a query
                    // lacking one of these columns throws IllegalArgumentException up front; the
                    // finally still closes the cursor and releases the query.
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int contactUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contactUserId");
                    int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
                    int nicknameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int acceptedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "acceptedAtUtc");
                    int revisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
                    int presenceStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenceState");
                    int lastSeenBucketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenBucket");
                    // Sized from the row count; an empty result yields an empty list, not null.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contactUserId = cursor.getString(contactUserIdIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        // nickname, acceptedAtUtc and lastSeenBucket are the nullable columns
                        // here: an SQL NULL becomes a Java null, so a row whose acceptedAtUtc is
                        // NULL yields a CachedContact with acceptedAtUtc null. The other text
                        // columns are read without that check.
                        String nickname = cursor.isNull(nicknameIndex) ? null : cursor.getString(nicknameIndex);
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
                        // revision is read as a 64-bit long, so values above the int range are
                        // kept whole.
                        long revision = cursor.getLong(revisionIndex);
                        String presenceState = cursor.getString(presenceStateIndex);
                        String lastSeenBucket = cursor.isNull(lastSeenBucketIndex) ? null : cursor.getString(lastSeenBucketIndex);
                        // Each row becomes one element in cursor order, so the list keeps whatever
                        // ordering the SQL specifies.
                        list.add(new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc, acceptedAtUtc, revision, presenceState, lastSeenBucket));
                    }
                } finally {
                    // Runs whether mapping succeeds or throws: the cursor is closed first, then
                    // the query is released, so a failed read leaks neither.
                    cursor.close();
                    this.statement.release();
                }
                return list;
            }
            case 1: {
                // Same columns as kind 0, but only one result is produced.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                CachedContact cachedContact;
                try {
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int contactUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contactUserId");
                    int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
                    int nicknameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int acceptedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "acceptedAtUtc");
                    int revisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
                    int presenceStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenceState");
                    int lastSeenBucketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenBucket");
                    // Starts as null so an empty result returns null instead of throwing.
                    cachedContact = null;
                    // moveToFirst reads only the first row; if the query matches several contacts
                    // the rest are ignored, so three matching rows still give the single contact
                    // from row one.
                    if (cursor.moveToFirst()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contactUserId = cursor.getString(contactUserIdIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        String nickname = cursor.isNull(nicknameIndex) ? null : cursor.getString(nicknameIndex);
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
                        long revision = cursor.getLong(revisionIndex);
                        String presenceState = cursor.getString(presenceStateIndex);
                        String lastSeenBucket = cursor.isNull(lastSeenBucketIndex) ? null : cursor.getString(lastSeenBucketIndex);
                        cachedContact = new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc, acceptedAtUtc, revision, presenceState, lastSeenBucket);
                    }
                } finally {
                    cursor.close();
                    this.statement.release();
                }
                return cachedContact;
            }
            case 2: {
                // Invitation rows use their own column set; ownerAccountId, id, direction, status
                // and createdAtUtc are read directly, while the other three may be NULL.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                ArrayList list;
                try {
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int counterpartUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "counterpartUserId");
                    int counterpartDisplayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "counterpartDisplayName");
                    int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    // An empty result gives an empty list, as in kind 0.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String id = cursor.getString(idIndex);
                        String direction = cursor.getString(directionIndex);
                        String status = cursor.getString(statusIndex);
                        // counterpartUserId, counterpartDisplayName and expiresAtUtc map SQL NULL
                        // to Java null, so an invitation row with no expiresAtUtc yields
                        // expiresAtUtc null.
                        String counterpartUserId = cursor.isNull(counterpartUserIdIndex) ? null : cursor.getString(counterpartUserIdIndex);
                        String counterpartDisplayName = cursor.isNull(counterpartDisplayNameIndex) ? null : cursor.getString(counterpartDisplayNameIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String expiresAtUtc = cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex);
                        list.add(new CachedContactInvitation(ownerAccountId, id, direction, status, counterpartUserId, counterpartDisplayName, createdAtUtc, expiresAtUtc));
                    }
                } finally {
                    cursor.close();
                    this.statement.release();
                }
                return list;
            }
            case 3: {
                // Folder rows; the only boolean column here is isOwner.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                ArrayList list;
                try {
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int folderIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "folderId");
                    int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
                    int roleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "role");
                    int membershipStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "membershipStatus");
                    int isOwnerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isOwner");
                    int joinedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "joinedAtUtc");
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String folderId = cursor.getString(folderIdIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        String role = cursor.getString(roleIndex);
                        String membershipStatus = cursor.getString(membershipStatusIndex);
                        // SQLite stores booleans as integers, so any non-zero value means true: 1
                        // gives true, 0 gives false, and a stored 2 would also give true.
                        boolean isOwner = cursor.getInt(isOwnerIndex) != 0;
                        // joinedAtUtc is the only nullable column in the folder mapping.
                        String joinedAtUtc = cursor.isNull(joinedAtUtcIndex) ? null : cursor.getString(joinedAtUtcIndex);
                        list.add(new CachedContactFolder(ownerAccountId, folderId, displayName, role, membershipStatus, isOwner, joinedAtUtc));
                    }
                } finally {
                    cursor.close();
                    this.statement.release();
                }
                return list;
            }
            default: {
                // Reached for every kind other than 0 to 3; produces at most one
                // ContactSnapshotMeta.
                Cursor cursor = DBUtil.query((AppDatabase_Impl) this.dao.database, this.statement, false, null);
                ContactSnapshotMeta contactSnapshotMeta;
                try {
                    int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    int snapshotRevisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "snapshotRevision");
                    int generatedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "generatedAtUtc");
                    int fetchedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fetchedAtUtc");
                    int canCreateInvitationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canCreateInvitation");
                    int canRemoveContactIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canRemoveContact");
                    int canRenameContactIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canRenameContact");
                    int canShareFolderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canShareFolder");
                    // Only the first row is mapped; with no row the explicit else returns null.
                    if (cursor.moveToFirst()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        // snapshotRevision is read as a long, like the contact revision column.
                        long snapshotRevision = cursor.getLong(snapshotRevisionIndex);
                        String generatedAtUtc = cursor.getString(generatedAtUtcIndex);
                        String fetchedAtUtc = cursor.getString(fetchedAtUtcIndex);
                        // The four permission flags use the same integer-to-boolean rule: 0 is
                        // false and any other value is true.
                        boolean canCreateInvitation = cursor.getInt(canCreateInvitationIndex) != 0;
                        boolean canRemoveContact = cursor.getInt(canRemoveContactIndex) != 0;
                        boolean canRenameContact = cursor.getInt(canRenameContactIndex) != 0;
                        boolean canShareFolder = cursor.getInt(canShareFolderIndex) != 0;
                        contactSnapshotMeta = new ContactSnapshotMeta(ownerAccountId, snapshotRevision, generatedAtUtc, fetchedAtUtc, canCreateInvitation, canRemoveContact, canRenameContact, canShareFolder);
                    } else {
                        contactSnapshotMeta = null;
                    }
                } finally {
                    // As in the other branches, cleanup runs even if a flag column cannot be read,
                    // and statement cannot be used again after this.
                    cursor.close();
                    this.statement.release();
                }
                return contactSnapshotMeta;
            }
        }
    }
}
