/*
 * Room store caching an account's contacts snapshot across four tables: contacts, invitations,
 * shared folders and one meta row, each keyed first by ownerAccountId. Reads bind the account id
 * in load and hand the query to ContactLoader with a per-table number. List writes pass through
 * JoinUiState, deletes through ContactPurgeTask and meta through its own adapter inline.
 * replaceSnapshot runs the interface's replacement body inside one suspending transaction, so its
 * writes commit or roll back as one.
 */
package app.data.dao

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.withTransaction
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import java.util.concurrent.Callable

class ContactsDaoImpl(@JvmField val database: AppDatabase_Impl) : ContactsDao {
    /**
     * Each cache table gets its own ContactCacheQueries number, 1 to 4, in the same order as the
     * delete methods' ContactPurgeTask numbers 0 to 3.
     */
    @JvmField val deleteContactsStatement = ContactCacheQueries(database, 1)
    @JvmField val deleteInvitationsStatement = ContactCacheQueries(database, 2)
    @JvmField val deleteFoldersStatement = ContactCacheQueries(database, 3)
    @JvmField val deleteMetaStatement = ContactCacheQueries(database, 4)

    /**
     * Key columns ownerAccountId and contactUserId allow one row per contact per account, and the
     * binder's last value lists the same two keys in that order. Bind positions 1 to 10 follow the
     * column list.
     */
    @JvmField val contactUpsertAdapter = upsertAdapter<CachedContact>(
        database,
        "contact_cache",
        listOf("ownerAccountId", "contactUserId", "displayName", "nickname", "status", "createdAtUtc", "acceptedAtUtc", "revision", "presenceState", "lastSeenBucket"),
        listOf("ownerAccountId", "contactUserId"),
    ) { entity ->
        bindString(1, entity.accountId)
        bindString(2, entity.contactUserId)
        bindString(3, entity.displayName)
        bindNullable(4, entity.nickname)
        bindString(5, entity.status)
        bindString(6, entity.createdAtUtc)
        bindNullable(7, entity.acceptedAtUtc)
        bindLong(8, entity.revision)
        bindString(9, entity.presenceState)
        bindNullable(10, entity.lastSeenBucket)
        listOf(entity.accountId, entity.contactUserId)
    }

    /**
     * Keyed by account and invitation id; positions 1 to 8 follow the column list, and the last
     * value repeats the two keys.
     */
    @JvmField val invitationUpsertAdapter = upsertAdapter<CachedContactInvitation>(
        database,
        "contact_invitation_cache",
        listOf("ownerAccountId", "id", "direction", "status", "counterpartUserId", "counterpartDisplayName", "createdAtUtc", "expiresAtUtc"),
        listOf("ownerAccountId", "id"),
    ) { entity ->
        bindString(1, entity.accountId)
        bindString(2, entity.id)
        bindString(3, entity.direction)
        bindString(4, entity.status)
        bindNullable(5, entity.counterpartUserId)
        bindNullable(6, entity.counterpartDisplayName)
        bindString(7, entity.createdAtUtc)
        bindNullable(8, entity.expiresAtUtc)
        listOf(entity.accountId, entity.id)
    }

    /**
     * Keyed by account and folderId, giving one row per folder for each account; isOwner is stored
     * as an integer.
     */
    @JvmField val folderUpsertAdapter = upsertAdapter<CachedContactFolder>(
        database,
        "contact_folder_cache",
        listOf("ownerAccountId", "folderId", "displayName", "role", "membershipStatus", "isOwner", "joinedAtUtc"),
        listOf("ownerAccountId", "folderId"),
    ) { entity ->
        bindString(1, entity.accountId)
        bindString(2, entity.folderId)
        bindString(3, entity.displayName)
        bindString(4, entity.role)
        bindString(5, entity.membershipStatus)
        bindLong(6, entity.isOwner.toSql())
        bindNullable(7, entity.joinedAtUtc)
        listOf(entity.accountId, entity.folderId)
    }

    /**
     * Keyed by ownerAccountId alone, so each account has at most one meta row; the four permission
     * flags are stored as integers.
     */
    private val metaUpsertAdapter = upsertAdapter<ContactSnapshotMeta>(
        database,
        "contact_snapshot_meta",
        listOf("ownerAccountId", "snapshotRevision", "generatedAtUtc", "fetchedAtUtc", "canCreateInvitation", "canRemoveContact", "canRenameContact", "canShareFolder"),
        listOf("ownerAccountId"),
    ) { entity ->
        bindString(1, entity.accountId)
        bindLong(2, entity.snapshotRevision)
        bindString(3, entity.generatedAtUtc)
        bindString(4, entity.fetchedAtUtc)
        bindLong(5, entity.canCreateInvitation.toSql())
        bindLong(6, entity.canRemoveContact.toSql())
        bindLong(7, entity.canRenameContact.toSql())
        bindLong(8, entity.canShareFolder.toSql())
        listOf(entity.accountId)
    }

    /**
     * Each read has exactly one placeholder, the account id. Each caller passes a different
     * number, and the cast after it must match what ContactLoader returns for that number.
     */
    private suspend fun load(sql: String, accountId: String, kind: Int): Any? {
        val query = RoomSQLiteQuery.acquire(sql, 1)
        query.bindString(1, accountId)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ContactLoader(this, query, kind))
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getContacts(accountId: String) =
        load("SELECT * FROM contact_cache WHERE ownerAccountId = ?", accountId, 0) as List<CachedContact>

    @Suppress("UNCHECKED_CAST")
    override suspend fun getInvitations(accountId: String) =
        load("SELECT * FROM contact_invitation_cache WHERE ownerAccountId = ?", accountId, 2) as List<CachedContactInvitation>

    @Suppress("UNCHECKED_CAST")
    override suspend fun getFolders(accountId: String) =
        load("SELECT * FROM contact_folder_cache WHERE ownerAccountId = ?", accountId, 3) as List<CachedContactFolder>

    override suspend fun getMeta(accountId: String) =
        load("SELECT * FROM contact_snapshot_meta WHERE ownerAccountId = ?", accountId, 4) as ContactSnapshotMeta?

    override suspend fun upsertContacts(contacts: List<CachedContact>) {
        // Contacts, invitations and folders pass numbers 0, 1 and 2 with their lists, and each
        // write runs in a transaction through CoroutinesRoom.execute.
        CoroutinesRoom.execute(database, true, JoinUiState(this, contacts, 0))
    }

    override suspend fun upsertInvitations(invitations: List<CachedContactInvitation>) {
        CoroutinesRoom.execute(database, true, JoinUiState(this, invitations, 1))
    }

    override suspend fun upsertFolders(folders: List<CachedContactFolder>) {
        CoroutinesRoom.execute(database, true, JoinUiState(this, folders, 2))
    }

    override suspend fun upsertMeta(meta: ContactSnapshotMeta) {
        CoroutinesRoom.execute(database, true, Callable { metaUpsertAdapter.upsert(meta) })
    }

    override suspend fun deleteContacts(accountId: String) {
        // Purge numbers 0 to 3 cover contacts, invitations, folders and meta, in that order, and
        // each is given the account id.
        CoroutinesRoom.execute(database, true, ContactPurgeTask(this, accountId, 0))
    }

    override suspend fun deleteInvitations(accountId: String) {
        CoroutinesRoom.execute(database, true, ContactPurgeTask(this, accountId, 1))
    }

    override suspend fun deleteFolders(accountId: String) {
        CoroutinesRoom.execute(database, true, ContactPurgeTask(this, accountId, 2))
    }

    override suspend fun deleteMeta(accountId: String) {
        CoroutinesRoom.execute(database, true, ContactPurgeTask(this, accountId, 3))
    }

    override suspend fun replaceSnapshot(
        accountId: String,
        contacts: List<CachedContact>,
        invitations: List<CachedContactInvitation>,
        folders: List<CachedContactFolder>,
        meta: ContactSnapshotMeta,
    ) {
        // The body runs in one suspending transaction, so if it throws, every row it wrote in this
        // call is rolled back.
        @Suppress("UNCHECKED_CAST")
        database.withTransaction(ContactGrantLambda(this, accountId, contacts, invitations, folders, meta, 0) as suspend () -> Any?)
    }

    /** The interface's own body of [replaceSnapshot], which runs inside its transaction. */
    suspend fun replaceSnapshotBody(
        accountId: String,
        contacts: List<CachedContact>,
        invitations: List<CachedContactInvitation>,
        folders: List<CachedContactFolder>,
        meta: ContactSnapshotMeta,
    ) = super.replaceSnapshot(accountId, contacts, invitations, folders, meta)
}
