/*
 * Tests file transfer between two devices of one account over a test relay server: the phone seals
 * and uploads a file to the tablet's device id, and the tablet downloads, decrypts and stores it.
 * Each device gets its own FileRepository graph and in-memory database from files.
 * RelayTestAccounts.linkDevices shares the account keys and registers both devices before anything
 * is sent. Other tests run the workers by hand through workerParams and cover a file queued for an
 * offline device, a target not yet registered, an upload refused partway and cancelled uploads.
 * They check outbox row statuses and the bytes on disk.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import app.transfer.TransferNotifier
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.PritaBexApi
import okhttp3.ResponseBody.Companion.toResponseBody
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.SettableFuture
import com.pritabex.app.service.AutoDownloadWorker
import com.pritabex.app.service.ManualTransferWorker
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileRepositoryTest {
    private val accounts = RelayTestAccounts()
    private val phone = accounts.phone()
    /**
     * The tablet's preferences live in the same process under prefixed names, so its session and
     * keys stay apart from the phone's.
     */
    private val tabletStorage = accounts.secondStorage()
    private val tabletId = UUID.randomUUID().toString() // a sealed transfer names its device by a UUID
    /**
     * Signed in with the same default email as the phone, so both are devices of one account.
     */
    private val tablet = accounts.phone(deviceId = tabletId, context = tabletStorage)

    /**
     * Builds one device's repository graph over a fresh in-memory database and returns both, so a
     * test can read that device's outbox and file cache. The api parameter can be swapped to
     * inject relay faults.
     */
    private fun files(store: EncryptedSessionStore, context: Context, api: PritaBexApi = accounts.appApi(store)): Pair<FileRepository, AppDatabase> {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val entry = FileEntry2(db.outboxDao(), store, context)
        val keys = ContactClipboardKeyStore(context, store)
        val trust = ContactTrustRepository(db, context)
        val manual = ManualTransferE2eRepository(api, store, DeviceKeyStore(context), ContactClipboardKeyRepository(api, store, keys, trust), keys, trust, context)
        return FileRepository(api, manual, db.cachedFileDao(), db.cachedDeviceDao(), db.outboxDao(), store, entry,
            ClipboardRepository2(store, entry), TransferNotifier(context, store), context) to db
    }

    @After
    fun stop() = accounts.server.stop()

    @org.junit.Before
    fun forgetCachedFileProviderRoots() = app.transfer.forgetFileProviderRoots()

    /**
     * Builds WorkerParameters by hand so that a worker's doWork can be called directly. The
     * executor runs each task on the calling thread, the factory creates no workers, and the
     * progress and foreground updaters return futures that are never completed.
     */
    private fun workerParams(): WorkerParameters {
        val executor = Executor { it.run() }
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Unconfined, WorkManagerTaskExecutor(executor), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
    }

    @Test
    fun fileImportedIntoTheOutboxArrivesSealedAndOpensIntactInTheOtherDevicesInbox() = runBlocking {
        val (sender, senderDb) = files(phone, ApplicationProvider.getApplicationContext())
        val (receiver, receiverDb) = files(tablet, tabletStorage)
        accounts.linkDevices(sender, phone, ApplicationProvider.getApplicationContext(), receiver, tablet, tabletStorage)
        // 2,500,000 bytes fills two 1 MiB chunks and part of a third.
        val content = ByteArray(2_500_000) { (it % 253).toByte() }
        val progress = mutableListOf<Int>()

        // The false argument sends the file at once; the offline test passes true and its row
        // stays queued. Progress values arrive through the last lambda.
        val sent = sender.importAndEnqueue(content.inputStream(), tabletId, "photos.zip", null, "Tablet", false, phone.currentIdentity()!!) { progress += it }.getOrThrow()
        // Three chunks of at most 1 MiB, and the outbox copy is gone once the relay holds the file.
        assertEquals(listOf(33, 66, 100), progress)
        assertEquals("sent", senderDb.outboxDao().getById(sent.fileRecordId)!!.status)
        // isNullOrEmpty also passes when the outbox directory does not exist.
        assertTrue(File(sender.store.outboxDir, "").list().isNullOrEmpty())

        val session = tablet.currentAuthSession()
        // The relay holds only the sealed wire file: none of the content shows in what it serves.
        val relayed = receiver.api.downloadFile(sent.fileRecordId, session).body()!!.bytes()
        // ISO-8859-1 maps each byte to one char, so this is a byte-level search for the first 4096
        // content bytes within the relayed file.
        assertFalse(String(relayed, Charsets.ISO_8859_1).contains(String(content, 0, 4096, Charsets.ISO_8859_1)))
        receiver.refreshInbox(manual = false, session = session)
        val pending = receiver.loadPendingDownloads(session)
        assertEquals(listOf("photos.zip"), pending.downloadable.map { it.originalFileName })
        // downloadAndDecrypt is expected to return false here. The bytes then written to the
        // cached file's localPath must equal the original content.
        assertFalse(receiver.downloadAndDecrypt(session, pending.downloadable.single()) {})
        // Cached files are looked up by id and by the owner derived from the session.
        val stored = receiverDb.cachedFileDao().getById(sent.fileRecordId, FileEntry2.ownerOf(session)!!)!!
        assertArrayEquals(content, File(stored.localPath!!).readBytes())
        // A stored file is no longer offered as pending.
        assertTrue(receiver.loadPendingDownloads(session).downloadable.isEmpty())

        // The download is the tablet's acknowledgement, which the sender reads back as delivered.
        sender.refreshOutbox(phone.currentAuthSession())
        assertEquals("delivered", senderDb.outboxDao().getById(sent.fileRecordId)!!.status)
    }

    @Test
    fun autoDownloadWorkerFetchesWhatArrivedWhileAutoDownloadIsOn() = runBlocking {
        val (sender, _) = files(phone, ApplicationProvider.getApplicationContext())
        val (receiver, receiverDb) = files(tablet, tabletStorage)
        accounts.linkDevices(sender, phone, ApplicationProvider.getApplicationContext(), receiver, tablet, tabletStorage)
        val sent = sender.importAndEnqueue("hello".byteInputStream(), tabletId, "a.txt", null, "Tablet", false, phone.currentIdentity()!!) {}.getOrThrow()
        // Set through the tablet's prefixed storage, this turns auto-download on before the worker
        // runs.
        tablet.prefs.edit().putBoolean("auto_download_incoming_files", true).apply()

        // The worker gets the tablet's context, repository and store, and doWork runs straight
        // through on the test thread.
        val worker = AutoDownloadWorker(tabletStorage, workerParams(), receiver, tablet, TransferNotifier(tabletStorage, tablet))
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val stored = receiverDb.cachedFileDao().getById(sent.fileRecordId, FileEntry2.ownerOf(tablet.currentAuthSession())!!)!!
        assertEquals("hello", File(stored.localPath!!).readText())
        // The downloaded file is announced as ready, with Open and Share.
        val posted = org.robolectric.Shadows.shadowOf(tabletStorage.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // Exactly one notification is on the new_files channel, and it carries two actions.
        assertEquals(listOf(2), posted.filter { it.channelId == "new_files" }.map { it.actions.size })
    }

    @Test
    fun deviceRegistersForManualTransfersOnceItsAccountKeyIsPublished() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val (files, db) = files(phone, context)
        val account = phone.currentIdentity()!!
        // No account key on the relay yet: the sync publishes it first, then registers the device.
        val state = files.syncDeviceSafely(account).getOrThrow()
        // The own key set now reads back from the relay, showing the sync published it.
        assertTrue(files.api.getContactClipboardOwnKeySet().isSuccessful)
        // The registered device id is the phone's default deviceId.
        assertEquals("phone", state.deviceId)
    }

    @Test
    fun fileForAnOfflineDeviceWaitsInTheOutboxUntilSent() = runBlocking {
        val (sender, senderDb) = files(phone, ApplicationProvider.getApplicationContext())
        accounts.linkDevices(sender, phone, ApplicationProvider.getApplicationContext(), files(tablet, tabletStorage).first, tablet, tabletStorage)
        // Passing true leaves the row queued instead of sending it.
        val queued = sender.importAndEnqueue("hi".byteInputStream(), tabletId, "a.txt", null, "Tablet", true, phone.currentIdentity()!!) {}.getOrThrow()
        assertEquals("queued", senderDb.outboxDao().getById(queued.fileRecordId)!!.status)

        // The manual-transfer queue's worker, as WorkManager runs it, sends it.
        val context: Context = ApplicationProvider.getApplicationContext()
        // BatchRepository is wired from the sender's own parts, so the worker uses the same outbox
        // database.
        val batches = BatchRepository(sender.api, sender.manualE2e, senderDb.outboxDao(), phone,
            BatchRepository2(sender.api, sender.manualE2e, senderDb.outboxDao(), sender.store, phone, context), sender.store, sender.clipboards, context)
        assertEquals(ListenableWorker.Result.success(), ManualTransferWorker(context, workerParams(), sender, batches, phone).doWork())
        // The single outbox row is now sent.
        assertEquals(listOf("sent"), senderDb.outboxDao().getAll().map { it.status })
    }

    @Test
    fun fileForADeviceNotYetRegisteredFailsAndGoesOutOnRetryOnceItIs() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val (sender, senderDb) = files(phone, context)
        val (receiver, _) = files(tablet, tabletStorage)
        // Only the phone is registered here; the tablet never synced.
        sender.syncDeviceSafely(phone.currentIdentity()!!).getOrThrow()
        // The tablet has no key to seal for yet, so nothing leaves the phone.
        val failed = sender.importAndEnqueue("later".byteInputStream(), tabletId, "a.txt", null, "Tablet", false, phone.currentIdentity()!!) {}
        assertTrue(failed.isFailure)
        // The failed row is still stored, so retry can find it by fileRecordId.
        val row = senderDb.outboxDao().getAll().single()
        assertEquals("failed", row.status)

        // linkDevices registers the tablet and shares the account keys, after which the same row
        // goes out on retry.
        accounts.linkDevices(sender, phone, context, receiver, tablet, tabletStorage)
        assertEquals("sent", sender.retry(row.fileRecordId).getOrThrow().status)
        receiver.refreshInbox(manual = false, session = tablet.currentAuthSession())
        assertEquals(listOf("a.txt"), receiver.incomingFiles.value.map { it.originalFileName })
        // refreshDevices sets activeDeviceId to this device's id.
        receiver.refreshDevices()
        assertEquals(tabletId, receiver.activeDeviceId)
        // Signing out drops the inbox and the device targets the last session showed.
        tablet.clearSession()
        assertTrue(receiver.incomingFiles.value.isEmpty())
        assertEquals(null, receiver.activeDeviceId)
    }

    @Test
    fun uploadBrokenOffAfterAChunkResumesOnRetryFromTheSealedCopy() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        // busy is cleared on the first refusal, so only one request for chunk index 1 is turned
        // away.
        var busy = true
        // The relay turns the second chunk away once.
        val api = accounts.retrofit { chain ->
            if (busy && chain.request().url.encodedPath.endsWith("/chunks/1")) {
                busy = false
                okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(503).message("busy").body("".toResponseBody()).build()
            } else AuthInterceptor(phone).intercept(chain)
        }.create(PritaBexApi::class.java)
        val (sender, senderDb) = files(phone, context, api)
        val (receiver, receiverDb) = files(tablet, tabletStorage)
        accounts.linkDevices(sender, phone, context, receiver, tablet, tabletStorage)
        // Same size as in the first test, so the upload has three chunks and the second one is
        // refused.
        val content = ByteArray(2_500_000) { (it % 249).toByte() }
        // The first attempt fails at the refused chunk.
        assertTrue(sender.importAndEnqueue(content.inputStream(), tabletId, "big.bin", null, "Tablet", false, phone.currentIdentity()!!) {}.isFailure)

        // The retry takes the sealed copy again (its binding still matches) and sends the chunks the relay lacks.
        assertEquals("sent", sender.retry(senderDb.outboxDao().getAll().single().fileRecordId).getOrThrow().status)
        val session = tablet.currentAuthSession()
        receiver.refreshInbox(manual = false, session = session)
        val incoming = receiver.loadPendingDownloads(session).downloadable.single()
        assertFalse(receiver.downloadAndDecrypt(session, incoming) {})
        // Content decrypted after the resumed upload matches byte for byte.
        assertArrayEquals(content, File(receiverDb.cachedFileDao().getById(incoming.id, FileEntry2.ownerOf(session)!!)!!.localPath!!).readBytes())
    }

    @Test
    fun cancelledUploadStaysForRetryUnlessTheSessionChanged() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val (sender, senderDb) = files(phone, context)
        val (receiver, _) = files(tablet, tabletStorage)
        accounts.linkDevices(sender, phone, context, receiver, tablet, tabletStorage)
        val owner = phone.currentIdentity()!!
        // Cancelled while its owner is still signed in: kept as a failure, with its copy, and sent on retry.
        assertTrue(sender.importAndEnqueue("stop".byteInputStream(), tabletId, "a.txt", null, "Tablet", false, owner) {
            throw kotlinx.coroutines.CancellationException("stopped")
        }.isFailure)
        val kept = senderDb.outboxDao().getAll().single()
        assertEquals("failed", kept.status)
        // The sealed copy stays on disk for the retry.
        assertTrue(File(kept.localPath!!).exists())
        assertEquals("sent", sender.retry(kept.fileRecordId).getOrThrow().status)
        // Cancelled by a session change: the row and its copy are discarded.
        assertTrue(sender.importAndEnqueue("gone".byteInputStream(), tabletId, "b.txt", null, "Tablet", false, owner) {
            // ClipMismatchException is thrown here as the session-change case.
            throw app.auth.ClipMismatchException()
        }.isFailure)
        // Only the first file's row remains; the row for b.txt was deleted.
        assertEquals(listOf("a.txt"), senderDb.outboxDao().getAll().map { it.originalFileName })
    }
}
