/*
 * Defines the full set of eleven app tables through CREATE TABLE statements, removes them again
 * for a destructive reset, and checks an opened file against a column-by-column description of
 * each table. The CREATE TABLE statements in createAllTables, the DROP list in dropAllTables and
 * the TableInfo maps in onValidateSchema describe the same tables. A change to one of them must be
 * made in all three, or a fresh install and an existing file end up with different layouts. After
 * creating the tables it stores AppDatabase_Impl.IDENTITY_HASH in Room's master table. onCreate
 * and onOpen only forward to AppDatabase_Impl, so the delegate keeps no state beyond that
 * reference.
 */
package com.pritabex.app.data.db

import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Creates, opens and validates the version 15 schema for [AppDatabase_Impl]. Room compares each
 * table found on disk with the TableInfo built here when the file is opened or migrated.
 */
class AppDatabaseOpenDelegate(private val database: AppDatabase_Impl) : RoomOpenHelper.Delegate(15) {
    /**
     * Each statement uses IF NOT EXISTS, so a table that is already present is left as it is
     * rather than replaced. Any difference between such a table and these statements is only
     * caught later by onValidateSchema. Every column is declared either TEXT or INTEGER, and the
     * ones written NOT NULL are exactly those given notNull true in the matching TableInfo.Column.
     */
    override fun createAllTables(db: SupportSQLiteDatabase) {
        // The single PRIMARY KEY(id) is what key position 1 on the id column stands for in
        // onValidateSchema; every other column there uses 0. This statement lists 15 columns,
        // matching the 15 entries put into columnsCachedFiles.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cached_files` (`id` TEXT NOT NULL, `relativePath` TEXT, `originalFileName` TEXT, `size` INTEGER NOT NULL, `contentHash` TEXT, `version` INTEGER NOT NULL, `uploadedAtUtc` TEXT, `isDeleted` INTEGER NOT NULL, `folderId` TEXT, `isDownloaded` INTEGER NOT NULL, `localPath` TEXT, `isNew` INTEGER NOT NULL, `locallyDismissed` INTEGER NOT NULL, `ownerScope` TEXT NOT NULL, `receiverDeviceId` TEXT, PRIMARY KEY(`id`))")
        // cached_devices is keyed on deviceId, and its six flag columns are INTEGER NOT NULL, so
        // an insert must supply every flag; SQLite rejects a null there instead of storing it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cached_devices` (`deviceId` TEXT NOT NULL, `deviceName` TEXT, `platform` TEXT, `lastSeenAtUtc` TEXT, `isRevoked` INTEGER NOT NULL, `isCurrentDevice` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `clipboardEnabled` INTEGER NOT NULL, `e2eSupported` INTEGER NOT NULL, `clipboardE2eSupported` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        // outbox_items has 20 columns keyed on fileRecordId; status and relayOutcome are NOT NULL
        // text, while every target and timestamp column may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox_items` (`fileRecordId` TEXT NOT NULL, `relativePath` TEXT, `originalFileName` TEXT, `sizeBytes` INTEGER NOT NULL, `uploadedAtUtc` TEXT, `ackCount` INTEGER NOT NULL, `deviceCount` INTEGER NOT NULL, `status` TEXT NOT NULL, `bundleId` TEXT, `targetDeviceId` TEXT, `targetRecipientUserId` TEXT, `localPath` TEXT, `progressPercent` INTEGER NOT NULL, `errorMessage` TEXT, `targetDeviceName` TEXT, `deliveredAtUtc` TEXT, `sourceUri` TEXT, `locallyDismissed` INTEGER NOT NULL, `expiresAtUtc` TEXT, `relayOutcome` TEXT NOT NULL, PRIMARY KEY(`fileRecordId`))")
        // saved_clips requires title and createdAtUtc but leaves plainBody and encryptedBody
        // nullable, so the schema alone allows a row with either body, both or neither.
        db.execSQL("CREATE TABLE IF NOT EXISTS `saved_clips` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `plainBody` TEXT, `encryptedBody` TEXT, `isProtected` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `createdAtUtc` TEXT NOT NULL, `lastUsedAtUtc` TEXT, `useCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The composite PRIMARY KEY(ownerAccountId, contactUserId) lets the same contactUserId
        // appear once per owner account; the invitation and folder tables below follow the same
        // ownerAccountId-first pattern.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_cache` (`ownerAccountId` TEXT NOT NULL, `contactUserId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `nickname` TEXT, `status` TEXT NOT NULL, `createdAtUtc` TEXT NOT NULL, `acceptedAtUtc` TEXT, `revision` INTEGER NOT NULL, `presenceState` TEXT NOT NULL, `lastSeenBucket` TEXT, PRIMARY KEY(`ownerAccountId`, `contactUserId`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invitation_cache` (`ownerAccountId` TEXT NOT NULL, `id` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `counterpartUserId` TEXT, `counterpartDisplayName` TEXT, `createdAtUtc` TEXT NOT NULL, `expiresAtUtc` TEXT, PRIMARY KEY(`ownerAccountId`, `id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_folder_cache` (`ownerAccountId` TEXT NOT NULL, `folderId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `role` TEXT NOT NULL, `membershipStatus` TEXT NOT NULL, `isOwner` INTEGER NOT NULL, `joinedAtUtc` TEXT, PRIMARY KEY(`ownerAccountId`, `folderId`))")
        // This table is keyed on ownerAccountId alone, so each account holds at most one row, and
        // a second insert for the same account collides with the existing key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_snapshot_meta` (`ownerAccountId` TEXT NOT NULL, `snapshotRevision` INTEGER NOT NULL, `generatedAtUtc` TEXT NOT NULL, `fetchedAtUtc` TEXT NOT NULL, `canCreateInvitation` INTEGER NOT NULL, `canRemoveContact` INTEGER NOT NULL, `canRenameContact` INTEGER NOT NULL, `canShareFolder` INTEGER NOT NULL, PRIMARY KEY(`ownerAccountId`))")
        // scopeId is the only key, so each scope holds a single row whose markerHash, payload,
        // revision and mac are all NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_clipboard_trust` (`scopeId` TEXT NOT NULL, `markerHash` TEXT NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, `mac` TEXT NOT NULL, PRIMARY KEY(`scopeId`))")
        // This key column is spelled operation_id, unlike the camelCase names elsewhere. The map
        // key and the Column name in onValidateSchema use the same spelling, and changing it in
        // only one place makes validation fail for this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_clipboard_apply_journal` (`operation_id` TEXT NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, `mac` TEXT NOT NULL, PRIMARY KEY(`operation_id`))")
        // The key is the pair (operationId, ownerAccountId), so the same operationId may exist
        // under different accounts. uploadId, chunkSizeBytes, totalChunks, maxDownloads,
        // recipientEmail and lastError are nullable, so a row can be stored with those left empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS `share_link_upload_intents` (`operationId` TEXT NOT NULL, `ownerAccountId` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `fileName` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `expiresInHours` INTEGER NOT NULL, `maxDownloads` INTEGER, `recipientEmail` TEXT, `uploadId` TEXT, `chunkSizeBytes` INTEGER, `totalChunks` INTEGER, `status` TEXT NOT NULL, `createdAtUtc` TEXT NOT NULL, `updatedAtUtc` TEXT NOT NULL, `lastError` TEXT, PRIMARY KEY(`operationId`, `ownerAccountId`))")
        // This creates Room's own bookkeeping table, which is not one of the app tables and is not
        // dropped by dropAllTables.
        db.execSQL(RoomMasterTable.CREATE_QUERY)
        // The identity hash is written under a fixed id, so OR REPLACE overwrites that one row on
        // a repeat run instead of failing on the existing key. Room reads the hash back on later
        // opens to tell whether the file was written for this same schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '${AppDatabase_Impl.IDENTITY_HASH}')")
    }

    /**
     * This drops the same eleven tables that createAllTables makes, each with IF EXISTS so a table
     * that is already gone raises no error. A table added to createAllTables but left out here
     * would survive a destructive reset with its old layout, and the following CREATE TABLE IF NOT
     * EXISTS would then skip it.
     */
    override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `cached_files`")
        db.execSQL("DROP TABLE IF EXISTS `cached_devices`")
        db.execSQL("DROP TABLE IF EXISTS `outbox_items`")
        db.execSQL("DROP TABLE IF EXISTS `saved_clips`")
        db.execSQL("DROP TABLE IF EXISTS `contact_cache`")
        db.execSQL("DROP TABLE IF EXISTS `contact_invitation_cache`")
        db.execSQL("DROP TABLE IF EXISTS `contact_folder_cache`")
        db.execSQL("DROP TABLE IF EXISTS `contact_snapshot_meta`")
        db.execSQL("DROP TABLE IF EXISTS `contact_clipboard_trust`")
        db.execSQL("DROP TABLE IF EXISTS `contact_clipboard_apply_journal`")
        db.execSQL("DROP TABLE IF EXISTS `share_link_upload_intents`")
        // This call comes only after every DROP, so whatever AppDatabase_Impl does on a
        // destructive reset runs against a file with none of the app tables left.
        database.dispatchDestructiveMigration(db)
    }

    /**
     * RoomOpenHelper calls this once, after createAllTables has built a brand-new file; the
     * delegate adds nothing beyond handing the handle to AppDatabase_Impl.
     */
    override fun onCreate(db: SupportSQLiteDatabase) = database.dispatchCreate(db)

    /**
     * This is forwarded on every open with no check of its own; the layout checks live in
     * onValidateSchema and in Room's identity-hash comparison.
     */
    override fun onOpen(db: SupportSQLiteDatabase) = database.dispatchOpen(db)

    /**
     * Before any migration step runs, this removes the triggers Room uses to keep FTS tables in
     * sync, so migration SQL that rewrites tables does not fire them.
     */
    override fun onPreMigrate(db: SupportSQLiteDatabase) = dropFtsSyncTriggers(db)

    /**
     * Tables are checked in the order they are created, and the method returns at the first table
     * whose on-disk layout differs. The failure message therefore names only that table, and later
     * tables are not read. For each table it builds the expected columns, reads the actual layout
     * with TableInfo.read and compares the two with equals. A passing result comes back only when
     * all eleven tables match.
     */
    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // The capacity given to each HashMap equals that table's column count, here 15. It only
        // sizes the map and does not affect the outcome, but every column in the CREATE TABLE
        // statement must be put into the map.
        val columnsCachedFiles = HashMap<String, TableInfo.Column>(15)
        // The Column arguments are name, declared type, notNull, key position and default value.
        // id is TEXT NOT NULL, the first and only key column, with no default. Non-key columns
        // pass 0 as their position, and every default is null because no CREATE TABLE statement
        // above declares one.
        columnsCachedFiles["id"] = TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["relativePath"] = TableInfo.Column("relativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["originalFileName"] = TableInfo.Column("originalFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        // size is INTEGER NOT NULL, so notNull is true. If a file held this column as nullable,
        // the Column read from disk would carry notNull false, equals would fail, and the method
        // would return false naming cached_files.
        columnsCachedFiles["size"] = TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["contentHash"] = TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["version"] = TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["uploadedAtUtc"] = TableInfo.Column("uploadedAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["isDeleted"] = TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["folderId"] = TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["isDownloaded"] = TableInfo.Column("isDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["localPath"] = TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["isNew"] = TableInfo.Column("isNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["locallyDismissed"] = TableInfo.Column("locallyDismissed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        // ownerScope is the only notNull TEXT column besides id in cached_files, matching
        // `ownerScope` TEXT NOT NULL in the CREATE TABLE.
        columnsCachedFiles["ownerScope"] = TableInfo.Column("ownerScope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedFiles["receiverDeviceId"] = TableInfo.Column("receiverDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        // The two empty HashSets are the expected foreign keys and indices. Because none are
        // expected, an index or foreign key found on disk for this table also counts as a
        // mismatch.
        val expectedCachedFiles = TableInfo("cached_files", columnsCachedFiles, HashSet(0), HashSet(0))
        // TableInfo.read asks SQLite for the table as it exists in the opened file. A table
        // missing from the file comes back with no columns and so also fails the comparison.
        val existingCachedFiles = TableInfo.read(db, "cached_files")
        if (expectedCachedFiles != existingCachedFiles) {
            // The message embeds both TableInfo values, so a log shows the expected and found
            // layouts one after the other for the failing table.
            return RoomOpenHelper.ValidationResult(false, "cached_files\n Expected:\n$expectedCachedFiles\n Found:\n$existingCachedFiles")
        }
        // cached_devices has 10 columns: deviceId at key position 1, three nullable TEXT columns
        // and six notNull INTEGER flags.
        val columnsCachedDevices = HashMap<String, TableInfo.Column>(10)
        columnsCachedDevices["deviceId"] = TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["deviceName"] = TableInfo.Column("deviceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["platform"] = TableInfo.Column("platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["lastSeenAtUtc"] = TableInfo.Column("lastSeenAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["isRevoked"] = TableInfo.Column("isRevoked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["isCurrentDevice"] = TableInfo.Column("isCurrentDevice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["isOnline"] = TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["clipboardEnabled"] = TableInfo.Column("clipboardEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["e2eSupported"] = TableInfo.Column("e2eSupported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsCachedDevices["clipboardE2eSupported"] = TableInfo.Column("clipboardE2eSupported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedCachedDevices = TableInfo("cached_devices", columnsCachedDevices, HashSet(0), HashSet(0))
        val existingCachedDevices = TableInfo.read(db, "cached_devices")
        if (expectedCachedDevices != existingCachedDevices) {
            return RoomOpenHelper.ValidationResult(false, "cached_devices\n Expected:\n$expectedCachedDevices\n Found:\n$existingCachedDevices")
        }
        // outbox_items has 20 entries, one for each column in its CREATE TABLE, with fileRecordId
        // at key position 1.
        val columnsOutboxItems = HashMap<String, TableInfo.Column>(20)
        columnsOutboxItems["fileRecordId"] = TableInfo.Column("fileRecordId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["relativePath"] = TableInfo.Column("relativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["originalFileName"] = TableInfo.Column("originalFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["sizeBytes"] = TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["uploadedAtUtc"] = TableInfo.Column("uploadedAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["ackCount"] = TableInfo.Column("ackCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["deviceCount"] = TableInfo.Column("deviceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["bundleId"] = TableInfo.Column("bundleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["targetDeviceId"] = TableInfo.Column("targetDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["targetRecipientUserId"] = TableInfo.Column("targetRecipientUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["localPath"] = TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["progressPercent"] = TableInfo.Column("progressPercent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["errorMessage"] = TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["targetDeviceName"] = TableInfo.Column("targetDeviceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["deliveredAtUtc"] = TableInfo.Column("deliveredAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["sourceUri"] = TableInfo.Column("sourceUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["locallyDismissed"] = TableInfo.Column("locallyDismissed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsOutboxItems["expiresAtUtc"] = TableInfo.Column("expiresAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        // The order of puts does not matter, because HashMap equality compares entries by name.
        // Every column name must still appear both here and in the CREATE TABLE, or equals fails.
        columnsOutboxItems["relayOutcome"] = TableInfo.Column("relayOutcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedOutboxItems = TableInfo("outbox_items", columnsOutboxItems, HashSet(0), HashSet(0))
        val existingOutboxItems = TableInfo.read(db, "outbox_items")
        if (expectedOutboxItems != existingOutboxItems) {
            return RoomOpenHelper.ValidationResult(false, "outbox_items\n Expected:\n$expectedOutboxItems\n Found:\n$existingOutboxItems")
        }
        // saved_clips has 9 columns; useCount and the two INTEGER flags are notNull, matching the
        // NOT NULL markings in createAllTables.
        val columnsSavedClips = HashMap<String, TableInfo.Column>(9)
        columnsSavedClips["id"] = TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["title"] = TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["plainBody"] = TableInfo.Column("plainBody", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["encryptedBody"] = TableInfo.Column("encryptedBody", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["isProtected"] = TableInfo.Column("isProtected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["isFavorite"] = TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["createdAtUtc"] = TableInfo.Column("createdAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["lastUsedAtUtc"] = TableInfo.Column("lastUsedAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsSavedClips["useCount"] = TableInfo.Column("useCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedSavedClips = TableInfo("saved_clips", columnsSavedClips, HashSet(0), HashSet(0))
        val existingSavedClips = TableInfo.read(db, "saved_clips")
        if (expectedSavedClips != existingSavedClips) {
            return RoomOpenHelper.ValidationResult(false, "saved_clips\n Expected:\n$expectedSavedClips\n Found:\n$existingSavedClips")
        }
        // contact_cache uses two key columns, and positions 1 and 2 below record the order of
        // PRIMARY KEY(ownerAccountId, contactUserId).
        val columnsContactCache = HashMap<String, TableInfo.Column>(10)
        columnsContactCache["ownerAccountId"] = TableInfo.Column("ownerAccountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["contactUserId"] = TableInfo.Column("contactUserId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["displayName"] = TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["nickname"] = TableInfo.Column("nickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["createdAtUtc"] = TableInfo.Column("createdAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["acceptedAtUtc"] = TableInfo.Column("acceptedAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["revision"] = TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["presenceState"] = TableInfo.Column("presenceState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactCache["lastSeenBucket"] = TableInfo.Column("lastSeenBucket", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactCache = TableInfo("contact_cache", columnsContactCache, HashSet(0), HashSet(0))
        val existingContactCache = TableInfo.read(db, "contact_cache")
        if (expectedContactCache != existingContactCache) {
            return RoomOpenHelper.ValidationResult(false, "contact_cache\n Expected:\n$expectedContactCache\n Found:\n$existingContactCache")
        }
        // contact_invitation_cache is keyed on (ownerAccountId, id) at positions 1 and 2.
        // counterpartUserId, counterpartDisplayName and expiresAtUtc are its only nullable
        // columns.
        val columnsContactInvitationCache = HashMap<String, TableInfo.Column>(8)
        columnsContactInvitationCache["ownerAccountId"] = TableInfo.Column("ownerAccountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["id"] = TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["direction"] = TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["counterpartUserId"] = TableInfo.Column("counterpartUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["counterpartDisplayName"] = TableInfo.Column("counterpartDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["createdAtUtc"] = TableInfo.Column("createdAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactInvitationCache["expiresAtUtc"] = TableInfo.Column("expiresAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactInvitationCache = TableInfo("contact_invitation_cache", columnsContactInvitationCache, HashSet(0), HashSet(0))
        val existingContactInvitationCache = TableInfo.read(db, "contact_invitation_cache")
        if (expectedContactInvitationCache != existingContactInvitationCache) {
            return RoomOpenHelper.ValidationResult(false, "contact_invitation_cache\n Expected:\n$expectedContactInvitationCache\n Found:\n$existingContactInvitationCache")
        }
        // contact_folder_cache is keyed on (ownerAccountId, folderId), and joinedAtUtc is its only
        // nullable column.
        val columnsContactFolderCache = HashMap<String, TableInfo.Column>(7)
        columnsContactFolderCache["ownerAccountId"] = TableInfo.Column("ownerAccountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["folderId"] = TableInfo.Column("folderId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["displayName"] = TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["role"] = TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["membershipStatus"] = TableInfo.Column("membershipStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["isOwner"] = TableInfo.Column("isOwner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactFolderCache["joinedAtUtc"] = TableInfo.Column("joinedAtUtc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactFolderCache = TableInfo("contact_folder_cache", columnsContactFolderCache, HashSet(0), HashSet(0))
        val existingContactFolderCache = TableInfo.read(db, "contact_folder_cache")
        if (expectedContactFolderCache != existingContactFolderCache) {
            return RoomOpenHelper.ValidationResult(false, "contact_folder_cache\n Expected:\n$expectedContactFolderCache\n Found:\n$existingContactFolderCache")
        }
        // contact_snapshot_meta has ownerAccountId as its only key column. All eight of its
        // columns are notNull, including the four can-prefixed INTEGER columns.
        val columnsContactSnapshotMeta = HashMap<String, TableInfo.Column>(8)
        columnsContactSnapshotMeta["ownerAccountId"] = TableInfo.Column("ownerAccountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["snapshotRevision"] = TableInfo.Column("snapshotRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["generatedAtUtc"] = TableInfo.Column("generatedAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["fetchedAtUtc"] = TableInfo.Column("fetchedAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["canCreateInvitation"] = TableInfo.Column("canCreateInvitation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["canRemoveContact"] = TableInfo.Column("canRemoveContact", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["canRenameContact"] = TableInfo.Column("canRenameContact", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactSnapshotMeta["canShareFolder"] = TableInfo.Column("canShareFolder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactSnapshotMeta = TableInfo("contact_snapshot_meta", columnsContactSnapshotMeta, HashSet(0), HashSet(0))
        val existingContactSnapshotMeta = TableInfo.read(db, "contact_snapshot_meta")
        if (expectedContactSnapshotMeta != existingContactSnapshotMeta) {
            return RoomOpenHelper.ValidationResult(false, "contact_snapshot_meta\n Expected:\n$expectedContactSnapshotMeta\n Found:\n$existingContactSnapshotMeta")
        }
        // contact_clipboard_trust has five notNull columns keyed on scopeId.
        val columnsContactClipboardTrust = HashMap<String, TableInfo.Column>(5)
        columnsContactClipboardTrust["scopeId"] = TableInfo.Column("scopeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardTrust["markerHash"] = TableInfo.Column("markerHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardTrust["payload"] = TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardTrust["revision"] = TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardTrust["mac"] = TableInfo.Column("mac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactClipboardTrust = TableInfo("contact_clipboard_trust", columnsContactClipboardTrust, HashSet(0), HashSet(0))
        val existingContactClipboardTrust = TableInfo.read(db, "contact_clipboard_trust")
        if (expectedContactClipboardTrust != existingContactClipboardTrust) {
            return RoomOpenHelper.ValidationResult(false, "contact_clipboard_trust\n Expected:\n$expectedContactClipboardTrust\n Found:\n$existingContactClipboardTrust")
        }
        // contact_clipboard_apply_journal has four notNull columns keyed on operation_id.
        val columnsContactClipboardApplyJournal = HashMap<String, TableInfo.Column>(4)
        columnsContactClipboardApplyJournal["operation_id"] = TableInfo.Column("operation_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardApplyJournal["payload"] = TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardApplyJournal["revision"] = TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsContactClipboardApplyJournal["mac"] = TableInfo.Column("mac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedContactClipboardApplyJournal = TableInfo("contact_clipboard_apply_journal", columnsContactClipboardApplyJournal, HashSet(0), HashSet(0))
        val existingContactClipboardApplyJournal = TableInfo.read(db, "contact_clipboard_apply_journal")
        if (expectedContactClipboardApplyJournal != existingContactClipboardApplyJournal) {
            return RoomOpenHelper.ValidationResult(false, "contact_clipboard_apply_journal\n Expected:\n$expectedContactClipboardApplyJournal\n Found:\n$existingContactClipboardApplyJournal")
        }
        // share_link_upload_intents has 15 columns, with operationId at key position 1 and
        // ownerAccountId at position 2. This matches PRIMARY KEY(operationId, ownerAccountId), the
        // reverse of the ownerAccountId-first order used by the contact tables.
        val columnsShareLinkUploadIntents = HashMap<String, TableInfo.Column>(15)
        columnsShareLinkUploadIntents["operationId"] = TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["ownerAccountId"] = TableInfo.Column("ownerAccountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["contentHash"] = TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["fileName"] = TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["sizeBytes"] = TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["expiresInHours"] = TableInfo.Column("expiresInHours", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["maxDownloads"] = TableInfo.Column("maxDownloads", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["recipientEmail"] = TableInfo.Column("recipientEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["uploadId"] = TableInfo.Column("uploadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["chunkSizeBytes"] = TableInfo.Column("chunkSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["totalChunks"] = TableInfo.Column("totalChunks", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["createdAtUtc"] = TableInfo.Column("createdAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["updatedAtUtc"] = TableInfo.Column("updatedAtUtc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        columnsShareLinkUploadIntents["lastError"] = TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val expectedShareLinkUploadIntents = TableInfo("share_link_upload_intents", columnsShareLinkUploadIntents, HashSet(0), HashSet(0))
        val existingShareLinkUploadIntents = TableInfo.read(db, "share_link_upload_intents")
        if (expectedShareLinkUploadIntents != existingShareLinkUploadIntents) {
            return RoomOpenHelper.ValidationResult(false, "share_link_upload_intents\n Expected:\n$expectedShareLinkUploadIntents\n Found:\n$existingShareLinkUploadIntents")
        }
        // Reached only when all eleven tables have matched; the message is null only on this
        // passing result.
        return RoomOpenHelper.ValidationResult(true, null)
    }
}
