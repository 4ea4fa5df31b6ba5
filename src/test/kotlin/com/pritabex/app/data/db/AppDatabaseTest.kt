/*
 * Opens the app's Room database from a file with the same migration chain the app registers, and
 * checks its DAOs against SQLite under Robolectric. The tests cover the schema version and Room's
 * own schema check, and round trips and updates for outbox items, saved clips, contact snapshots,
 * trust and journal rows, and share-link upload intents. They also cover which tables the session
 * clear keeps, and migrating a hand-built version 1 file. open keeps the database in a field so
 * that close shuts it after each test, even when an assertion has failed.
 */
package com.pritabex.app.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import migrations.Migration1To2
import migrations.Migration2To3
import migrations.Migration3To4
import migrations.Migration4To5
import migrations.Migration5To6
import migrations.Migration6To7
import migrations.Migration7To8
import migrations.RangeMigration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The database is built with the same builder calls and migrations as AppModule.provideDatabase;
 * AppModule itself is not in the build yet (it needs the API classes).
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var database: AppDatabase? = null

    /**
     * The migrations must cover every step from 1 up to 15 with no gap, or opening an older file
     * fails. The numbered classes cover 1 to 8 and RangeMigration covers the rest. The file name
     * is fixed, so the migration test can create an old file at the same path before calling open.
     */
    private fun open(): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "pritabex.db")
            .addMigrations(
                Migration1To2(1, 2), Migration2To3(2, 3), Migration3To4(3, 4), Migration4To5(4, 5),
                Migration5To6(5, 6), Migration6To7(6, 7), Migration7To8(7, 8),
                RangeMigration(8, 9, 5), RangeMigration(9, 10, 6), RangeMigration(10, 11, 0),
                RangeMigration(11, 12, 1), RangeMigration(12, 13, 2), RangeMigration(13, 14, 3),
                RangeMigration(14, 15, 4),
            )
            .build()
            .also { database = it }

    @After
    fun close() {
        database?.close()
    }

    /**
     * Builds an OutboxItem whose id sets its path, its name and the day in its created time, which
     * differs by id length. Every other field is fixed, with device-1 as its device and Laptop as
     * its name, and status defaults to queued.
     */
    private fun outboxItem(id: String, bundleId: String?, status: String = "queued") = OutboxItem(
        id, "docs/$id.pdf", "$id.pdf", 1024L, "2026-01-0${id.length}T10:00:00Z", 0, 1, status, bundleId,
        "device-1", null, "/data/outbox/$id", 0, null, "Laptop", null, null, false, null, "none",
    )

    @Test
    fun opensAtVersion15AndPassesRoomSchemaCheck() {
        // The cast to AppDatabase_Impl exposes openHelper. AppDatabaseOpenDelegate then runs
        // Room's schema validation on the opened file, and expectedFoundMsg explains any mismatch.
        val db = open() as AppDatabase_Impl
        val sqlite = db.openHelper.writableDatabase
        assertEquals(15, sqlite.version)
        val result = AppDatabaseOpenDelegate(db).onValidateSchema(sqlite)
        assertTrue(result.expectedFoundMsg, result.isValid)
    }

    @Test
    fun outboxItemRoundTripsThroughTheRepositoryQueries() = runBlocking {
        val dao = open().outboxDao()
        val item = outboxItem("a", "bundle-1", status = "sent")
        dao.upsert(item)
        dao.upsert(outboxItem("bb", "bundle-1"))
        assertEquals(item, dao.getById("a"))
        assertEquals(listOf("a", "bb"), dao.getByBundleId("bundle-1").map { it.fileRecordId })
        // Row a is sent and bb is queued, both for device-1, and the waiting queries report only
        // a.
        assertEquals(listOf("a"), dao.getWaitingTransferIds("device-1"))
        assertEquals(1, dao.countWaitingForDevice("device-1"))

        // updateTransferState sets status, progress and error message together in one call.
        dao.updateTransferState("a", "failed", 40, "upload_failed")
        assertEquals(Triple("failed", 40, "upload_failed"), dao.getById("a")!!.let { Triple(it.status, it.progressPercent, it.errorMessage) })
        // clearLocalPath returns the number of rows it changed, here the one row a.
        assertEquals(1, dao.clearLocalPath("a"))
        assertNull(dao.getById("a")!!.localPath)
        dao.delete("a")
        assertNull(dao.getById("a"))
        // Deleting a leaves bb as the only row.
        assertEquals(1, dao.getAll().size)
    }

    @Test
    fun relayOutcomeOnlyMovesToAHigherRank() = runBlocking {
        val dao = open().outboxDao()
        dao.upsert(outboxItem("a", null))
        // mergeRelayOutcome moves the row to ambiguous, but the later definitively_rejected does
        // not replace ambiguous.
        dao.mergeRelayOutcome("a", "ambiguous")
        dao.mergeRelayOutcome("a", "definitively_rejected")
        assertEquals("ambiguous", dao.getById("a")!!.relayOutcome)
        // resolveInFlightRelayOutcome moves ambiguous to accepted, and the later
        // definitively_rejected is again ignored.
        dao.resolveInFlightRelayOutcome("a", "accepted")
        dao.resolveInFlightRelayOutcome("a", "definitively_rejected")
        assertEquals("accepted", dao.getById("a")!!.relayOutcome)
    }

    @Test
    fun savedClipRoundTripsAndUpsertKeepsOneRow() = runBlocking {
        val dao = open().savedClipDao()
        val clip = SavedClip("c1", "Address", "1 Main St", null, false, false, "2026-01-01T00:00:00Z", null, 0)
        dao.upsert(clip)
        assertEquals(clip, dao.getById("c1"))
        // Upserting the same id replaces the row. setFavorite and markUsed then change it in
        // place, and markUsed raises useCount from 0 to 1.
        dao.upsert(clip.copy(title = "Home"))
        dao.setFavorite(true, "c1")
        dao.markUsed("2026-02-01T00:00:00Z", "c1")
        // getAll holds one element, which shows the second upsert replaced the row instead of
        // adding one.
        assertEquals(
            listOf(clip.copy(title = "Home", isFavorite = true, lastUsedAtUtc = "2026-02-01T00:00:00Z", useCount = 1)),
            dao.getAll(),
        )
        dao.delete("c1")
        assertNull(dao.getById("c1"))
    }

    @Test
    fun contactSnapshotIsReplacedPerAccount() = runBlocking {
        val dao = open().contactsDao()
        fun contact(account: String, id: String) =
            CachedContact(account, id, "Name $id", null, "active", "2026-01-01", null, 1L, "online", null)
        val meta = ContactSnapshotMeta("acc", 7L, "2026-01-02", "2026-01-03", true, false, true, false)
        val invitation = CachedContactInvitation("acc", "inv", "incoming", "pending", "u9", "Nine", "2026-01-01", null)
        val folder = CachedContactFolder("acc", "f1", "Photos", "member", "active", false, null)
        // A snapshot for account "other" is written first, so the test can show that replacing
        // acc's snapshot leaves it alone.
        dao.replaceSnapshot("other", listOf(contact("other", "x")), emptyList(), emptyList(), meta.copy(accountId = "other"))
        dao.replaceSnapshot("acc", listOf(contact("acc", "u1"), contact("acc", "u2")), listOf(invitation), listOf(folder), meta)
        // The second acc snapshot drops u1 and raises the revision from 7 to 8. What is read back
        // for acc is only the latest snapshot, not a merge of the two.
        dao.replaceSnapshot("acc", listOf(contact("acc", "u2")), listOf(invitation), listOf(folder), meta.copy(snapshotRevision = 8L))

        assertEquals(listOf(contact("acc", "u2")), dao.getContacts("acc"))
        assertEquals(listOf(invitation), dao.getInvitations("acc"))
        assertEquals(listOf(folder), dao.getFolders("acc"))
        assertEquals(meta.copy(snapshotRevision = 8L), dao.getMeta("acc"))
        assertEquals(listOf(contact("other", "x")), dao.getContacts("other"))
    }

    @Test
    fun trustAndJournalInsertsSkipDuplicatesAndUpdatesCompareRevision() = runBlocking {
        val db = open()
        val trust = ContactClipboardTrustEntity("scope", "hash", "{}", 1L, "mac")
        // insert returns the new row id, which is above zero, and returns -1 for a key that
        // already exists.
        assertTrue(db.contactClipboardTrustDao().insert(trust) > 0)
        assertEquals(-1L, db.contactClipboardTrustDao().insert(trust.copy(payload = "other")))
        // updateIfRevision changes the row only when the stored revision equals the expected one.
        // An expected 5 against the stored 1 changes 0 rows, and an expected 1 changes 1 row and
        // stores revision 2.
        assertEquals(0, db.contactClipboardTrustDao().updateIfRevision("scope", 5L, "h2", "{2}", 6L, "m2"))
        assertEquals(1, db.contactClipboardTrustDao().updateIfRevision("scope", 1L, "h2", "{2}", 2L, "m2"))
        assertEquals(ContactClipboardTrustEntity("scope", "h2", "{2}", 2L, "m2"), db.contactClipboardTrustDao().get("scope"))

        val journal = db.contactClipboardApplyJournalDao()
        val row = ContactClipboardApplyJournalEntity("op", "p", 1L, "m")
        assertTrue(journal.insert(row) > 0)
        assertEquals(-1L, journal.insert(row.copy(payload = "q")))
        // The journal follows the same rules: an expected revision of 1 matches, and the row takes
        // payload p2, revision 2 and mac m2.
        assertEquals(1, journal.updateIfRevision("op", 1L, "p2", 2L, "m2"))
        assertEquals(row.copy(payload = "p2", revision = 2L, mac = "m2"), journal.get("op"))
    }

    @Test
    fun shareLinkIntentIsFoundActiveUntilDeleted() = runBlocking {
        val dao = open().shareLinkUploadIntentDao()
        val intent = ShareLinkUploadIntent(
            "op1", "https://relay.example", "hash", "a.pdf", 10L, 24, null, null, null, null, null,
            "created", "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z", null,
        )
        dao.upsert(intent)
        // findActive matches on every argument, the nullable ones included. Passing 5 where the
        // row holds null finds nothing.
        assertEquals(intent, dao.findActive("https://relay.example", "hash", "a.pdf", 10L, 24, null, null))
        assertNull(dao.findActive("https://relay.example", "hash", "a.pdf", 10L, 24, 5, null))
        // markUploading sets the upload id, chunk size, chunk count, uploading status and update
        // time, and returns 1 for the one row it changed.
        assertEquals(1, dao.markUploading("op1", "https://relay.example", "up1", 4L, 3, "2026-01-01T00:01:00Z"))
        assertEquals(
            listOf(intent.copy(uploadId = "up1", chunkSizeBytes = 4L, totalChunks = 3, status = "uploading", updatedAtUtc = "2026-01-01T00:01:00Z")),
            dao.listActiveForAccount("https://relay.example", 33),
        )
        assertEquals(1, dao.delete("op1", "https://relay.example"))
        // After the delete, the account lists no active intents.
        assertEquals(emptyList<ShareLinkUploadIntent>(), dao.listActiveForAccount("https://relay.example", 33))
    }

    @Test
    fun sessionClearKeepsContactSecurityAndFullClearWipesIt() = runBlocking {
        val db = open()
        db.outboxDao().upsert(outboxItem("a", null))
        db.contactClipboardApplyJournalDao().insert(ContactClipboardApplyJournalEntity("op", "p", 1L, "m"))
        // Both clears run on Dispatchers.IO, because Room's clearAllTables refuses to run on the
        // main thread.
        withContext(Dispatchers.IO) { db.clearSessionCachesPreservingContactSecurity() }
        // The session clear removes the outbox row, while the journal row survives with its
        // revision 1.
        assertNull(db.outboxDao().getById("a"))
        assertEquals(1L, db.contactClipboardApplyJournalDao().get("op")!!.revision)
        withContext(Dispatchers.IO) { db.clearAllTables() }
        assertNull(db.contactClipboardApplyJournalDao().get("op"))
    }

    @Test
    fun olderFileIsMigratedToVersion15() = runBlocking {
        // The old file is built by hand at the path open uses, with only two tables and a few
        // columns, and stamped version 1. Room then applies the migrations in order up to 15.
        val file = context.getDatabasePath("pritabex.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE contacts_clipboard_apply_journal (operation_id TEXT NOT NULL PRIMARY KEY, payload TEXT NOT NULL, revision INTEGER NOT NULL, mac TEXT NOT NULL)")
            old.execSQL("INSERT INTO contacts_clipboard_apply_journal VALUES ('op', 'p', 3, 'm')")
            old.execSQL("CREATE TABLE outbox_items (fileRecordId TEXT NOT NULL, sizeBytes INTEGER NOT NULL, status TEXT NOT NULL, PRIMARY KEY(fileRecordId))")
            old.execSQL("INSERT INTO outbox_items VALUES ('f1', 10, 'sent')")
            old.version = 1
        }
        val db = open()
        assertEquals(ContactClipboardApplyJournalEntity("op", "p", 3L, "m"), db.contactClipboardApplyJournalDao().get("op"))
        val migrated = db.outboxDao().getById("f1")!!
        // Columns the migrations add read back as false for locallyDismissed and an empty string
        // for relayOutcome.
        assertEquals(Triple("sent", false, ""), Triple(migrated.status, migrated.locallyDismissed, migrated.relayOutcome))
    }

    @Test
    fun uploadReplacesOnlyARowStillInFlight() = runBlocking {
        val dao = open().outboxDao()
        dao.upsert(outboxItem("a", null))
        // Progress on a queued row moves it to uploading with that percent.
        dao.updateActiveTransferProgress("a", 40)
        assertEquals("uploading" to 40, dao.getById("a")!!.let { it.status to it.progressPercent })
        // A row the user deleted or canceled meanwhile is neither resurrected nor moved on.
        dao.upsert(outboxItem("b", null, status = "canceled"))
        // For a canceled row, replaceQueuedSingleTransfer returns false and adds nothing, and a
        // later progress update leaves its status canceled.
        assertEquals(false, dao.replaceQueuedSingleTransfer("b", "", outboxItem("rb", null, status = "sent")))
        dao.updateActiveTransferProgress("b", 50)
        assertEquals("canceled", dao.getById("b")!!.status)
        // For the in-flight row a it returns true, and a is replaced by ra, so the table ends with
        // b and ra.
        assertEquals(true, dao.replaceQueuedSingleTransfer("a", "", outboxItem("ra", null, status = "sent")))
        assertEquals(listOf("b", "ra"), dao.getAllIncludingDismissed().map { it.fileRecordId }.sorted())
    }
}
