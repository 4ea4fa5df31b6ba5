/*
 * Reads and rewrites the cached contacts snapshot of one account at a time across four tables:
 * contacts, invitations, shared folders and a single meta row. Every query is filtered by
 * ownerAccountId, so rows of other accounts are never read or touched. replaceSnapshot deletes and
 * then rewrites all four inside one transaction, while the single upserts and deletes remain
 * callable on their own.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

/**
 * Cached contacts snapshot per account: contacts, invitations, shared folders and one meta row.
 */
@Dao
interface ContactsDao {
    @Query("SELECT * FROM contact_cache WHERE ownerAccountId = :accountId")
    suspend fun getContacts(accountId: String): List<CachedContact>

    @Query("SELECT * FROM contact_invitation_cache WHERE ownerAccountId = :accountId")
    suspend fun getInvitations(accountId: String): List<CachedContactInvitation>

    @Query("SELECT * FROM contact_folder_cache WHERE ownerAccountId = :accountId")
    suspend fun getFolders(accountId: String): List<CachedContactFolder>

    /**
     * Null when no snapshot has been stored for the account.
     */
    @Query("SELECT * FROM contact_snapshot_meta WHERE ownerAccountId = :accountId")
    suspend fun getMeta(accountId: String): ContactSnapshotMeta?

    @Upsert
    suspend fun upsertContacts(contacts: List<CachedContact>)

    @Upsert
    suspend fun upsertInvitations(invitations: List<CachedContactInvitation>)

    @Upsert
    suspend fun upsertFolders(folders: List<CachedContactFolder>)

    @Upsert
    suspend fun upsertMeta(meta: ContactSnapshotMeta)

    @Query("DELETE FROM contact_cache WHERE ownerAccountId = :accountId")
    suspend fun deleteContacts(accountId: String)

    @Query("DELETE FROM contact_invitation_cache WHERE ownerAccountId = :accountId")
    suspend fun deleteInvitations(accountId: String)

    @Query("DELETE FROM contact_folder_cache WHERE ownerAccountId = :accountId")
    suspend fun deleteFolders(accountId: String)

    @Query("DELETE FROM contact_snapshot_meta WHERE ownerAccountId = :accountId")
    suspend fun deleteMeta(accountId: String)

    /**
     * The account's old snapshot is dropped and the new one written in one transaction, so a
     * reader sees either the whole old snapshot or the whole new one.
     */
    @Transaction
    suspend fun replaceSnapshot(
        accountId: String,
        contacts: List<CachedContact>,
        invitations: List<CachedContactInvitation>,
        folders: List<CachedContactFolder>,
        meta: ContactSnapshotMeta,
    ) {
        // Deleting first removes entries missing from the new lists; upserts alone would keep
        // them, e.g. a contact absent from the new list would stay cached beside the new ones.
        deleteContacts(accountId)
        deleteInvitations(accountId)
        deleteFolders(accountId)
        deleteMeta(accountId)
        upsertContacts(contacts)
        upsertInvitations(invitations)
        upsertFolders(folders)
        // Meta goes last; if any step throws, the transaction rolls back and the old snapshot,
        // meta included, stays as it was.
        upsertMeta(meta)
    }
}
