/*
 * Declares the app's Room database with its DAO accessors, plus a wipe that empties session tables
 * but keeps the cached_files, contact_clipboard_trust and contact_clipboard_apply_journal rows.
 */
package com.pritabex.app.data.db

import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedFileDao(): CachedFileDao
    abstract fun cachedDeviceDao(): CachedDeviceDao
    abstract fun outboxDao(): OutboxDao
    abstract fun savedClipDao(): SavedClipDao
    abstract fun contactsDao(): ContactsDao
    abstract fun contactClipboardTrustDao(): ContactClipboardTrustDao
    abstract fun contactClipboardApplyJournalDao(): ContactClipboardApplyJournalDao
    abstract fun shareLinkUploadIntentDao(): ShareLinkUploadIntentDao

    fun clearSessionCachesPreservingContactSecurity() {
        assertNotMainThread()
        val database = openHelper.writableDatabase
        runInTransaction {
            // The deletes share one transaction, so a failing DELETE rolls back the others.
            listOf(
                "cached_devices",
                "outbox_items",
                "saved_clips",
                "contact_cache",
                "contact_invitation_cache",
                "contact_folder_cache",
                "contact_snapshot_meta",
                "share_link_upload_intents",
            ).forEach { database.execSQL("DELETE FROM `$it`") }
        }
        // A full WAL checkpoint moves the deletes into the main file. VACUUM is skipped inside an
        // outer transaction because SQLite refuses to run it there.
        database.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
        if (!database.inTransaction()) database.execSQL("VACUUM")
    }
}
