package migrations

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The schema that the tree shows: the tables and columns of version 15. No migration SQL of the
 * earlier versions survives, so every step brings the file to this shape: a missing table is
 * created, a missing column added (NOT NULL ones with the entity's default, else 0 or ''), and the
 * apply journal, once named contacts_clipboard_apply_journal, takes its version 15 name. Tables and
 * columns already there are left as they are.
 */
internal object Version15Schema {
    /**
     * Each column entry starts with its backquoted name, which apply reads back out, so that name
     * must stay first. Every NOT NULL column carries a DEFAULT because SQLite refuses ADD COLUMN
     * for a NOT NULL column without a non-null default.
     */
    private val tables: List<Pair<String, List<String>>> = listOf(
        "cached_files" to listOf(
            "`id` TEXT NOT NULL DEFAULT ''",
            "`relativePath` TEXT",
            "`originalFileName` TEXT",
            "`size` INTEGER NOT NULL DEFAULT 0",
            "`contentHash` TEXT",
            "`version` INTEGER NOT NULL DEFAULT 0",
            "`uploadedAtUtc` TEXT",
            "`isDeleted` INTEGER NOT NULL DEFAULT 0",
            "`folderId` TEXT",
            "`isDownloaded` INTEGER NOT NULL DEFAULT 0",
            "`localPath` TEXT",
            "`isNew` INTEGER NOT NULL DEFAULT 1",
            "`locallyDismissed` INTEGER NOT NULL DEFAULT 0",
            "`ownerScope` TEXT NOT NULL DEFAULT ''",
            "`receiverDeviceId` TEXT",
        ),
        "cached_devices" to listOf(
            "`deviceId` TEXT NOT NULL DEFAULT ''",
            "`deviceName` TEXT",
            "`platform` TEXT",
            "`lastSeenAtUtc` TEXT",
            "`isRevoked` INTEGER NOT NULL DEFAULT 0",
            "`isCurrentDevice` INTEGER NOT NULL DEFAULT 0",
            "`isOnline` INTEGER NOT NULL DEFAULT 0",
            "`clipboardEnabled` INTEGER NOT NULL DEFAULT 1",
            "`e2eSupported` INTEGER NOT NULL DEFAULT 0",
            "`clipboardE2eSupported` INTEGER NOT NULL DEFAULT 0",
        ),
        "outbox_items" to listOf(
            "`fileRecordId` TEXT NOT NULL DEFAULT ''",
            "`relativePath` TEXT",
            "`originalFileName` TEXT",
            "`sizeBytes` INTEGER NOT NULL DEFAULT 0",
            "`uploadedAtUtc` TEXT",
            "`ackCount` INTEGER NOT NULL DEFAULT 0",
            "`deviceCount` INTEGER NOT NULL DEFAULT 0",
            "`status` TEXT NOT NULL DEFAULT ''",
            "`bundleId` TEXT",
            "`targetDeviceId` TEXT",
            "`targetRecipientUserId` TEXT",
            "`localPath` TEXT",
            "`progressPercent` INTEGER NOT NULL DEFAULT 0",
            "`errorMessage` TEXT",
            "`targetDeviceName` TEXT",
            "`deliveredAtUtc` TEXT",
            "`sourceUri` TEXT",
            "`locallyDismissed` INTEGER NOT NULL DEFAULT 0",
            "`expiresAtUtc` TEXT",
            "`relayOutcome` TEXT NOT NULL DEFAULT ''",
        ),
        "saved_clips" to listOf(
            "`id` TEXT NOT NULL DEFAULT ''",
            "`title` TEXT NOT NULL DEFAULT ''",
            "`plainBody` TEXT",
            "`encryptedBody` TEXT",
            "`isProtected` INTEGER NOT NULL DEFAULT 0",
            "`isFavorite` INTEGER NOT NULL DEFAULT 0",
            "`createdAtUtc` TEXT NOT NULL DEFAULT ''",
            "`lastUsedAtUtc` TEXT",
            "`useCount` INTEGER NOT NULL DEFAULT 0",
        ),
        "contact_cache" to listOf(
            "`ownerAccountId` TEXT NOT NULL DEFAULT ''",
            "`contactUserId` TEXT NOT NULL DEFAULT ''",
            "`displayName` TEXT NOT NULL DEFAULT ''",
            "`nickname` TEXT",
            "`status` TEXT NOT NULL DEFAULT ''",
            "`createdAtUtc` TEXT NOT NULL DEFAULT ''",
            "`acceptedAtUtc` TEXT",
            "`revision` INTEGER NOT NULL DEFAULT 0",
            "`presenceState` TEXT NOT NULL DEFAULT ''",
            "`lastSeenBucket` TEXT",
        ),
        "contact_invitation_cache" to listOf(
            "`ownerAccountId` TEXT NOT NULL DEFAULT ''",
            "`id` TEXT NOT NULL DEFAULT ''",
            "`direction` TEXT NOT NULL DEFAULT ''",
            "`status` TEXT NOT NULL DEFAULT ''",
            "`counterpartUserId` TEXT",
            "`counterpartDisplayName` TEXT",
            "`createdAtUtc` TEXT NOT NULL DEFAULT ''",
            "`expiresAtUtc` TEXT",
        ),
        "contact_folder_cache" to listOf(
            "`ownerAccountId` TEXT NOT NULL DEFAULT ''",
            "`folderId` TEXT NOT NULL DEFAULT ''",
            "`displayName` TEXT NOT NULL DEFAULT ''",
            "`role` TEXT NOT NULL DEFAULT ''",
            "`membershipStatus` TEXT NOT NULL DEFAULT ''",
            "`isOwner` INTEGER NOT NULL DEFAULT 0",
            "`joinedAtUtc` TEXT",
        ),
        "contact_snapshot_meta" to listOf(
            "`ownerAccountId` TEXT NOT NULL DEFAULT ''",
            "`snapshotRevision` INTEGER NOT NULL DEFAULT 0",
            "`generatedAtUtc` TEXT NOT NULL DEFAULT ''",
            "`fetchedAtUtc` TEXT NOT NULL DEFAULT ''",
            "`canCreateInvitation` INTEGER NOT NULL DEFAULT 0",
            "`canRemoveContact` INTEGER NOT NULL DEFAULT 0",
            "`canRenameContact` INTEGER NOT NULL DEFAULT 0",
            "`canShareFolder` INTEGER NOT NULL DEFAULT 0",
        ),
        "contact_clipboard_trust" to listOf(
            "`scopeId` TEXT NOT NULL DEFAULT ''",
            "`markerHash` TEXT NOT NULL DEFAULT ''",
            "`payload` TEXT NOT NULL DEFAULT ''",
            "`revision` INTEGER NOT NULL DEFAULT 0",
            "`mac` TEXT NOT NULL DEFAULT ''",
        ),
        "contact_clipboard_apply_journal" to listOf(
            "`operation_id` TEXT NOT NULL DEFAULT ''",
            "`payload` TEXT NOT NULL DEFAULT ''",
            "`revision` INTEGER NOT NULL DEFAULT 0",
            "`mac` TEXT NOT NULL DEFAULT ''",
        ),
        "share_link_upload_intents" to listOf(
            "`operationId` TEXT NOT NULL DEFAULT ''",
            "`ownerAccountId` TEXT NOT NULL DEFAULT ''",
            "`contentHash` TEXT NOT NULL DEFAULT ''",
            "`fileName` TEXT NOT NULL DEFAULT ''",
            "`sizeBytes` INTEGER NOT NULL DEFAULT 0",
            "`expiresInHours` INTEGER NOT NULL DEFAULT 0",
            "`maxDownloads` INTEGER",
            "`recipientEmail` TEXT",
            "`uploadId` TEXT",
            "`chunkSizeBytes` INTEGER",
            "`totalChunks` INTEGER",
            "`status` TEXT NOT NULL DEFAULT ''",
            "`createdAtUtc` TEXT NOT NULL DEFAULT ''",
            "`updatedAtUtc` TEXT NOT NULL DEFAULT ''",
            "`lastError` TEXT",
        ),
    )

    /**
     * Primary key clause for each table, used only when a table is created, so an existing table
     * keeps its key. A table in tables with no entry here makes getValue throw
     * NoSuchElementException.
     */
    private val primaryKeys = mapOf(
        "cached_files" to "`id`",
        "cached_devices" to "`deviceId`",
        "outbox_items" to "`fileRecordId`",
        "saved_clips" to "`id`",
        "contact_cache" to "`ownerAccountId`, `contactUserId`",
        "contact_invitation_cache" to "`ownerAccountId`, `id`",
        "contact_folder_cache" to "`ownerAccountId`, `folderId`",
        "contact_snapshot_meta" to "`ownerAccountId`",
        "contact_clipboard_trust" to "`scopeId`",
        "contact_clipboard_apply_journal" to "`operation_id`",
        "share_link_upload_intents" to "`operationId`, `ownerAccountId`",
    )

    /**
     * Each step checks the current state first, so running apply again on a converted database
     * issues no DDL, which lets every migration step share it.
     */
    fun apply(db: SupportSQLiteDatabase) {
        // This runs before the loop; otherwise the loop would create an empty
        // contact_clipboard_apply_journal, this check would then fail, and the old rows would stay
        // under the old name. When both names exist, the old table is left untouched.
        if (exists(db, "contacts_clipboard_apply_journal") && !exists(db, "contact_clipboard_apply_journal")) {
            db.execSQL("ALTER TABLE `contacts_clipboard_apply_journal` RENAME TO `contact_clipboard_apply_journal`")
        }
        // Tables are handled in list order.
        for ((table, columns) in tables) {
            if (!exists(db, table)) {
                // For saved_clips this gives CREATE TABLE `saved_clips` (`id` TEXT NOT NULL
                // DEFAULT '', ..., `useCount` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`)).
                db.execSQL("CREATE TABLE `$table` (${columns.joinToString(", ")}, PRIMARY KEY(${primaryKeys.getValue(table)}))")
                // A freshly created table already has every column, so the column check is
                // skipped.
                continue
            }
            val present = HashSet<String>()
            db.query("PRAGMA table_info(`$table`)").use { while (it.moveToNext()) present.add(it.getString(1)) }
            for (column in columns) {
                // For "`isNew` INTEGER NOT NULL DEFAULT 1", substringAfter gives "isNew` INTEGER
                // ..." and substringBefore then gives "isNew". Only names are compared, so a
                // present column's type or default is never changed.
                if (column.substringAfter('`').substringBefore('`') !in present) {
                    // The column is appended, and existing rows take its DEFAULT, or NULL when the
                    // column is nullable.
                    db.execSQL("ALTER TABLE `$table` ADD COLUMN $column")
                }
            }
        }
    }

    /**
     * Only entries of type 'table' count, so a view or index of that name does not. The name is
     * bound as a parameter, and moveToFirst is true only when a row came back.
     */
    private fun exists(db: SupportSQLiteDatabase, table: String): Boolean =
        db.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }
}
