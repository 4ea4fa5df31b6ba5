/*
 * Runs batch transfers end to end between two accounts, Ana and Bo, against the in-process relay
 * that RelayTestAccounts starts. Each account has its own in-memory Room database and storage
 * context. The batches helper builds the whole repository graph for one account; contacts
 * publishes both key sets, registers Bo's phone and links the accounts; queueBatch writes files
 * and pending outbox rows for Ana. Tests then send through BatchRepository or
 * ManualTransferWorker, tamper with the relay's stored offers and accept on Bo's side, checking
 * outbox rows, copied files and received bytes.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.transfer.TransferNotifier
import app.trust.ApiError
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.OutboxItem
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.SettableFuture
import com.pritabex.app.service.ManualTransferWorker
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchRepositoryTest {
    private val accounts = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Bo's store and his Room database both use this second context, keeping his data apart from
     * Ana's.
     */
    private val boStorage = accounts.secondStorage()
    private val ana = accounts.phone()
    private val bo = accounts.phone("bo@example.org", "bo-phone", boStorage)
    /**
     * Main-thread queries are allowed because the tests call the DAOs directly from runBlocking on
     * the test thread.
     */
    private val anaDb = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val boDb = Room.inMemoryDatabaseBuilder(boStorage, AppDatabase::class.java).allowMainThreadQueries().build()

    /**
     * Each call builds a fresh graph over the given store, storage and database. The
     * BatchRepository, its BatchRepository2 and the returned FileRepository share one outbox DAO
     * and one FileEntry2, so they all see the same rows. Tests call it again to get a new
     * FileRepository over the same data.
     */
    private fun batches(store: EncryptedSessionStore, storage: Context, db: AppDatabase): Pair<BatchRepository, FileRepository> {
        val api = accounts.appApi(store)
        val entry = FileEntry2(db.outboxDao(), store, storage)
        val keys = ContactClipboardKeyStore(storage, store)
        val trust = ContactTrustRepository(db, storage)
        val security = ContactClipboardKeyRepository(api, store, keys, trust)
        val manual = ManualTransferE2eRepository(api, store, DeviceKeyStore(storage), security, keys, trust, storage)
        val clips = ClipboardRepository2(store, entry)
        val files = FileRepository(api, manual, db.cachedFileDao(), db.cachedDeviceDao(), db.outboxDao(), store, entry, clips, TransferNotifier(storage, store), storage)
        return BatchRepository(api, manual, db.outboxDao(), store, BatchRepository2(api, manual, db.outboxDao(), entry, store, storage), entry, clips, storage) to files
    }

    @After
    fun stop() {
        anaDb.close()
        boDb.close()
        accounts.server.stop()
    }

    /** Ana and Bo are contacts with their keys published, and Bo's phone is registered for manual transfers. */
    private suspend fun contacts(): Pair<BatchRepository, BatchRepository> {
        val (sender, _) = batches(ana, context, anaDb)
        val (receiver, receiverFiles) = batches(bo, boStorage, boDb)
        // Each side publishes its key set. getOrThrow on Bo's device sync makes a failed
        // registration fail the test here rather than later.
        sender.manualE2e.security.syncOwnKeySet()
        receiver.manualE2e.security.syncOwnKeySet()
        receiverFiles.syncDeviceSafely(bo.currentIdentity()!!).getOrThrow()
        val invite = accounts.appContactsApi(bo).createContactInvite(emptyMap()).body()!!
        // Ana resolving Bo's invite is what makes them contacts; its result is not checked here.
        ContactsRepository(accounts.appContactsApi(ana), anaDb.contactsDao(), ana, DeviceKeyStore(context)).resolveInvite(invite.joinUrl)
        return sender to receiver
    }

    /** Queues the files as one batch to Bo in Ana's outbox, each copied to [name] in the app's files. */
    private suspend fun queueBatch(contents: Map<String, ByteArray>) {
        // One batch id ties the rows together: every row gets bundleId batch:pending:<id> and
        // record id queued_<id>_<index>, and upload times rise by one second per index, in map
        // order.
        val batchId = UUID.randomUUID().toString()
        contents.entries.forEachIndexed { index, (name, bytes) ->
            val copy = File(context.filesDir, name).apply { writeBytes(bytes) }
            anaDb.outboxDao().upsert(OutboxItem(
                fileRecordId = "queued_${batchId}_$index", relativePath = name, originalFileName = name, sizeBytes = bytes.size.toLong(),
                uploadedAtUtc = "2026-01-01T00:00:0${index}Z", ackCount = 0, deviceCount = 1, status = "queued", bundleId = "batch:pending:$batchId",
                targetDeviceId = null, targetRecipientUserId = bo.userId, localPath = copy.absolutePath, progressPercent = 0,
                errorMessage = null, targetDeviceName = null, deliveredAtUtc = null, sourceUri = null,
                locallyDismissed = false, expiresAtUtc = null, relayOutcome = ""))
        }
    }

    @Test
    fun aSentBatchKeepsItsOutboxCopiesUntilEveryRowIsSent() = runBlocking {
        val (sender, _) = batches(ana, context, anaDb)
        // Two copies in manual-outbox belong to one sent bundle: row 0 is sent and row 1 failed.
        val outbox = File(context.filesDir, "manual-outbox").apply { mkdirs() }
        val copies = (0..1).map { File(outbox, "queued_b1_$it").apply { writeText("copy $it") } }
        copies.forEachIndexed { index, copy ->
            anaDb.outboxDao().upsert(OutboxItem(
                fileRecordId = "queued_b1_$index", relativePath = copy.name, originalFileName = copy.name, sizeBytes = 6,
                uploadedAtUtc = null, ackCount = 0, deviceCount = 1, status = if (index == 0) "sent" else "failed", bundleId = "batch:sent:b1",
                targetDeviceId = null, targetRecipientUserId = bo.userId, localPath = copy.absolutePath, progressPercent = 0,
                errorMessage = null, targetDeviceName = null, deliveredAtUtc = null, sourceUri = null,
                locallyDismissed = false, expiresAtUtc = null, relayOutcome = ""))
        }
        // The request names the bundle, the identity, the batch id b1 and the number of copies, 2.
        val cleanup = SyncRequest(OutboxBundleRef("batch:sent:b1"), sender.files.currentIdentity(), "b1", copies.size)
        // The failed row's retry still reads its copy: nothing goes.
        manualOutboxCleanup(CacheManager(anaDb.outboxDao(), sender.batches), cleanup)
        assertTrue(copies.all { it.exists() })
        // Once the last row turns sent, the same cleanup deletes both copies and sets each row's
        // localPath to null.
        anaDb.outboxDao().updateStatus("queued_b1_1", "sent", 0)
        manualOutboxCleanup(CacheManager(anaDb.outboxDao(), sender.batches), cleanup)
        assertTrue(copies.none { it.exists() })
        assertEquals(listOf(null, null), anaDb.outboxDao().getByBundleId("batch:sent:b1").map { it.localPath })
    }

    @Test
    fun batchOfTwoFilesIsSentToAContactAndAcceptedThereIntact() = runBlocking {
        val (sender, receiver) = contacts()
        // The second file is 70,000 bytes of a pattern that repeats every 251 bytes, so a
        // truncated payload fails the byte comparison.
        val contents = mapOf("a.txt" to "first file".toByteArray(), "b.bin" to ByteArray(70_000) { (it % 251).toByte() })
        queueBatch(contents)

        // ManualTransferWorker sends the pending batches, as WorkManager runs it.
        val executor = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Unconfined, WorkManagerTaskExecutor(executor), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        val senderFiles = batches(ana, context, anaDb).second
        assertEquals(ListenableWorker.Result.success(), ManualTransferWorker(context, params, senderFiles, sender, ana).doWork())
        assertEquals(listOf("sent", "sent"), anaDb.outboxDao().getAllBatchItems().map { it.status })

        // An offer listed with another wire hash than the one sealed is refused.
        val listed = accounts.server.transfers.values.first()
        val hash = listed["contentHash"]
        listed["contentHash"] = "0".repeat(64)
        // runBlocking is nested because assertThrows takes a plain lambda, not a suspending one.
        assertThrows(Exception::class.java) { runBlocking { receiver.batches.acceptContactTransfers() } }
        listed["contentHash"] = hash
        // An offer shown with another sender than the relay's is refused (acceptManualTransfer).
        val offer = accounts.appApi(bo).getContactTransferOffers().body()!!.first()
        val refused = assertThrows(ApiError::class.java) {
            // The offer id and file name are the relay's; only the displayed sender differs.
            runBlocking { acceptManualTransfer(receiver.manualE2e, bo.currentIdentity()!!, "someone-else", offer.originalFileName, offer.id) }
        }
        assertEquals("manual_e2e_displayed_offer_changed", refused.code)
        // With the hash restored, acceptance returns the files in the order they were queued, each
        // with its exact bytes.
        val accepted = receiver.batches.acceptContactTransfers()
        assertEquals(contents.keys.toList(), accepted.map { it.name })
        contents.values.zip(accepted).forEach { (bytes, file) -> assertArrayEquals(bytes, file.readBytes()) }
        // Nothing is left pending in Bo's inbox once both are accepted.
        assertEquals(emptyList<Any>(), accounts.appApi(bo).getContactTransferOffers().body())
        // Ana, new to Bo, is pinned with the key set her files came under.
        val anaId = sender.manualE2e.openScope(false).participantId
        assertEquals(ContactTrustMode.Tofu, receiver.manualE2e.resolveContactTrust(receiver.manualE2e.openScope(false), anaId).trustMode)
    }

    @Test
    fun retryOfAHalfSentBatchCompletesWithEachFileOnce() = runBlocking {
        val (sender, receiver) = contacts()
        val contents = mapOf("c.txt" to "sent first".toByteArray(), "d.txt" to "sent on the retry".toByteArray())
        queueBatch(contents)
        // The second file is gone when the batch first goes out: the first is sent, the batch fails.
        File(context.filesDir, "d.txt").delete()
        sender.sendPendingBatches(ana.currentIdentity()!!, batches(ana, context, anaDb).second)
        assertEquals(1, accounts.appApi(bo).getContactTransferOffers().body()!!.size)

        File(context.filesDir, "d.txt").writeBytes(contents.getValue("d.txt"))
        // The retry must send only d.txt. Bo accepting exactly two files, in order, shows that
        // c.txt was not sent twice.
        sender.sendPendingBatches(ana.currentIdentity()!!, batches(ana, context, anaDb).second)
        assertEquals(listOf("sent", "sent"), anaDb.outboxDao().getAllBatchItems().map { it.status })
        val accepted = receiver.batches.acceptContactTransfers()
        assertEquals(contents.values.map { String(it) }, accepted.map { it.readText() })
    }

    @Test
    fun twoAcceptedFilesOfTheSameNameKeepTheirOwnContent() = runBlocking {
        val (sender, receiver) = contacts()
        // Each pass queues and sends its own one-file batch, so Bo receives two offers that both
        // carry the name same.txt.
        listOf("first", "second").forEach { text ->
            queueBatch(mapOf("same.txt" to text.toByteArray()))
            sender.sendPendingBatches(ana.currentIdentity()!!, batches(ana, context, anaDb).second)
        }
        assertEquals(listOf("first", "second"), receiver.batches.acceptContactTransfers().map { it.readText() })
    }

    @Test
    fun stagingWhoseSecondFileBreaksOffLeavesNothingInTheOutbox() = runBlocking {
        val (sender, _) = batches(ana, context, anaDb)
        var closed = false
        // The stream yields 10,000 bytes of 7 and then throws, so the first file is fully copied
        // and the second breaks off partway. close records that the stream was closed.
        val broken = object : InputStream() {
            var left = 10_000
            override fun read() = if (left-- > 0) 7 else throw IOException("read broke off")
            override fun close() { closed = true }
        }
        // Each StagedFile opens its stream through a lambda, which lets the test hand in the
        // broken stream for the second item.
        val items = listOf(StagedFile("a.txt", "content://a") { "first".byteInputStream() }, StagedFile("b.bin", "content://b") { broken })
        // The batch goes to Ana's tablet, which takes sealed files.
        accounts.signIn("ana@example.org", "tablet-id", "Tablet", DeviceKeyStore(context).getStoredPublicKey())
        val result = sender.runBatchStaging(items, "tablet-id", "Tablet", ana.currentIdentity()!!)
        // runBatchStaging reports the failure in its Result rather than throwing, and the Result
        // carries the stream's own message. The stream is still closed even though the read
        // failed.
        assertEquals("read broke off", result.exceptionOrNull()?.message)
        assertTrue(closed)
        // Neither the copied first file nor a partial copy of the second is left, and nothing is queued.
        assertEquals(emptyList<String>(), FileEntry2(anaDb.outboxDao(), ana, context).outboxDir.list().orEmpty().toList())
        assertEquals(emptyList<OutboxItem>(), anaDb.outboxDao().getAll())
    }
}
