package app.data.dao;

import android.database.Cursor;

import app.cache.FutureAwaiter;
import cursors.PlatformLabels;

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
     * Selects the branch in call(). The value is never checked, so any number other than 0 to 3
     * falls through to the snapshot-metadata query.
     */
    public final int kind;
    public final ContactDao_Impl dao;
    /**
     * Every branch calls i() on this statement in its finally block, after the cursor is closed,
     * whether mapping succeeded or threw.
     */
    public final androidx.room.f0 statement;

    public ContactLoader(ContactDao_Impl dao, androidx.room.f0 statement, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // The query runs before the try, so if the query itself throws, neither close()
                // nor i() is reached.
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.database, this.statement, false);
                ArrayList list;
                try {
                    // Column positions are looked up once by name, before the row loop. The loop
                    // then reads by index, and the mapping does not depend on the column order of
                    // the SELECT.
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int contactUserIdIndex = PlatformLabels.columnIndex(cursor, "contactUserId");
                    int displayNameIndex = PlatformLabels.columnIndex(cursor, "displayName");
                    int nicknameIndex = PlatformLabels.columnIndex(cursor, "nickname");
                    int statusIndex = PlatformLabels.columnIndex(cursor, "status");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int acceptedAtUtcIndex = PlatformLabels.columnIndex(cursor, "acceptedAtUtc");
                    int revisionIndex = PlatformLabels.columnIndex(cursor, "revision");
                    int presenceStateIndex = PlatformLabels.columnIndex(cursor, "presenceState");
                    int lastSeenBucketIndex = PlatformLabels.columnIndex(cursor, "lastSeenBucket");
                    // The list is presized to the row count. A result with no rows gives an empty
                    // list, not null.
                    list = new ArrayList(cursor.getCount());
                    // moveToNext starts from before the first row, so the first pass reads row 0
                    // and the loop stops after the last row.
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String contactUserId = cursor.getString(contactUserIdIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        // nickname, acceptedAtUtc and lastSeenBucket are the nullable columns of a
                        // contact row. Each is checked with isNull so that SQL NULL becomes Java
                        // null. The other text columns are read without a check.
                        String nickname = cursor.isNull(nicknameIndex) ? null : cursor.getString(nicknameIndex);
                        String status = cursor.getString(statusIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
                        // revision is read as a 64-bit long, matching the long parameter of
                        // CachedContact.
                        long revision = cursor.getLong(revisionIndex);
                        String presenceState = cursor.getString(presenceStateIndex);
                        String lastSeenBucket = cursor.isNull(lastSeenBucketIndex) ? null : cursor.getString(lastSeenBucketIndex);
                        list.add(new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc, acceptedAtUtc, revision, presenceState, lastSeenBucket));
                    }
                } finally {
                    // This runs on both success and exception: the cursor is closed first, then
                    // i() is called on the statement.
                    cursor.close();
                    this.statement.i();
                }
                return list;
            }
            case 1: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.database, this.statement, false);
                CachedContact cachedContact;
                try {
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int contactUserIdIndex = PlatformLabels.columnIndex(cursor, "contactUserId");
                    int displayNameIndex = PlatformLabels.columnIndex(cursor, "displayName");
                    int nicknameIndex = PlatformLabels.columnIndex(cursor, "nickname");
                    int statusIndex = PlatformLabels.columnIndex(cursor, "status");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int acceptedAtUtcIndex = PlatformLabels.columnIndex(cursor, "acceptedAtUtc");
                    int revisionIndex = PlatformLabels.columnIndex(cursor, "revision");
                    int presenceStateIndex = PlatformLabels.columnIndex(cursor, "presenceState");
                    int lastSeenBucketIndex = PlatformLabels.columnIndex(cursor, "lastSeenBucket");
                    cachedContact = null;
                    // Only the first row is mapped and any further rows are ignored. With no rows,
                    // moveToFirst returns false and cachedContact stays null.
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
                    this.statement.i();
                }
                return cachedContact;
            }
            case 2: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.database, this.statement, false);
                ArrayList list;
                try {
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int idIndex = PlatformLabels.columnIndex(cursor, "id");
                    int directionIndex = PlatformLabels.columnIndex(cursor, "direction");
                    int statusIndex = PlatformLabels.columnIndex(cursor, "status");
                    int counterpartUserIdIndex = PlatformLabels.columnIndex(cursor, "counterpartUserId");
                    int counterpartDisplayNameIndex = PlatformLabels.columnIndex(cursor, "counterpartDisplayName");
                    int createdAtUtcIndex = PlatformLabels.columnIndex(cursor, "createdAtUtc");
                    int expiresAtUtcIndex = PlatformLabels.columnIndex(cursor, "expiresAtUtc");
                    // The list is presized to the row count; an empty result gives an empty list.
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String id = cursor.getString(idIndex);
                        String direction = cursor.getString(directionIndex);
                        String status = cursor.getString(statusIndex);
                        // In an invitation row, counterpartUserId, counterpartDisplayName and
                        // expiresAtUtc may be NULL and are mapped to Java null. The remaining
                        // columns are read directly.
                        String counterpartUserId = cursor.isNull(counterpartUserIdIndex) ? null : cursor.getString(counterpartUserIdIndex);
                        String counterpartDisplayName = cursor.isNull(counterpartDisplayNameIndex) ? null : cursor.getString(counterpartDisplayNameIndex);
                        String createdAtUtc = cursor.getString(createdAtUtcIndex);
                        String expiresAtUtc = cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex);
                        list.add(new CachedContactInvitation(ownerAccountId, id, direction, status, counterpartUserId, counterpartDisplayName, createdAtUtc, expiresAtUtc));
                    }
                } finally {
                    cursor.close();
                    this.statement.i();
                }
                return list;
            }
            case 3: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.database, this.statement, false);
                ArrayList list;
                try {
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int folderIdIndex = PlatformLabels.columnIndex(cursor, "folderId");
                    int displayNameIndex = PlatformLabels.columnIndex(cursor, "displayName");
                    int roleIndex = PlatformLabels.columnIndex(cursor, "role");
                    int membershipStatusIndex = PlatformLabels.columnIndex(cursor, "membershipStatus");
                    int isOwnerIndex = PlatformLabels.columnIndex(cursor, "isOwner");
                    int joinedAtUtcIndex = PlatformLabels.columnIndex(cursor, "joinedAtUtc");
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        String folderId = cursor.getString(folderIdIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        String role = cursor.getString(roleIndex);
                        String membershipStatus = cursor.getString(membershipStatusIndex);
                        // SQLite has no boolean type. Any non-zero stored integer reads as true,
                        // so both 1 and 2 give true and only 0 gives false.
                        boolean isOwner = cursor.getInt(isOwnerIndex) != 0;
                        String joinedAtUtc = cursor.isNull(joinedAtUtcIndex) ? null : cursor.getString(joinedAtUtcIndex);
                        list.add(new CachedContactFolder(ownerAccountId, folderId, displayName, role, membershipStatus, isOwner, joinedAtUtc));
                    }
                } finally {
                    cursor.close();
                    this.statement.i();
                }
                return list;
            }
            default: {
                Cursor cursor = FutureAwaiter.query((AppDatabase_Impl) this.dao.database, this.statement, false);
                ContactSnapshotMeta contactSnapshotMeta;
                try {
                    int ownerAccountIdIndex = PlatformLabels.columnIndex(cursor, "ownerAccountId");
                    int snapshotRevisionIndex = PlatformLabels.columnIndex(cursor, "snapshotRevision");
                    int generatedAtUtcIndex = PlatformLabels.columnIndex(cursor, "generatedAtUtc");
                    int fetchedAtUtcIndex = PlatformLabels.columnIndex(cursor, "fetchedAtUtc");
                    int canCreateInvitationIndex = PlatformLabels.columnIndex(cursor, "canCreateInvitation");
                    int canRemoveContactIndex = PlatformLabels.columnIndex(cursor, "canRemoveContact");
                    int canRenameContactIndex = PlatformLabels.columnIndex(cursor, "canRenameContact");
                    int canShareFolderIndex = PlatformLabels.columnIndex(cursor, "canShareFolder");
                    // Only the first row is mapped. An empty result takes the else branch and
                    // returns null.
                    if (cursor.moveToFirst()) {
                        String ownerAccountId = cursor.getString(ownerAccountIdIndex);
                        long snapshotRevision = cursor.getLong(snapshotRevisionIndex);
                        String generatedAtUtc = cursor.getString(generatedAtUtcIndex);
                        String fetchedAtUtc = cursor.getString(fetchedAtUtcIndex);
                        // The four permission flags are stored as integers. Each non-zero value
                        // becomes true.
                        boolean canCreateInvitation = cursor.getInt(canCreateInvitationIndex) != 0;
                        boolean canRemoveContact = cursor.getInt(canRemoveContactIndex) != 0;
                        boolean canRenameContact = cursor.getInt(canRenameContactIndex) != 0;
                        boolean canShareFolder = cursor.getInt(canShareFolderIndex) != 0;
                        contactSnapshotMeta = new ContactSnapshotMeta(ownerAccountId, snapshotRevision, generatedAtUtc, fetchedAtUtc, canCreateInvitation, canRemoveContact, canRenameContact, canShareFolder);
                    } else {
                        contactSnapshotMeta = null;
                    }
                } finally {
                    cursor.close();
                    this.statement.i();
                }
                return contactSnapshotMeta;
            }
        }
    }
}
