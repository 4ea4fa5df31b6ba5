/*
 * Exercises FilesViewModel end to end under Robolectric against the in-process relay from
 * RelayTestAccounts, with a phone and a second device or account. viewModel gives each party its
 * own session store, in-memory Room database and repositories. Each test links devices or makes
 * contacts, then triggers view-model actions directly or by clicking a composed FilesScreen. It
 * then polls with waitFor until state flows, outbox rows, relay answers or started activities show
 * the outcome. The stores map keys each session store by its context so later calls reuse the same
 * store, and stop closes every database and the relay server.
 */
package app.ui.files

import android.app.Activity
import android.app.Application
import android.content.ClipData
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import app.transfer.forgetFileProviderRoots
import android.content.Context
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.contacts.Contact
import app.join.hosted
import app.transfer.initializeFreshWorkManager
import app.trust.ContactClipboardKeyStore
import app.trust.onExportDestinationPicked
import com.pritabex.app.R
import com.pritabex.app.data.repository.IllegalStateMessageException
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.BatchRepository2
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeclineAction
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.E2eKeyStore
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.ServiceSuccess
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.repository.ShareLinkRepository
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.runEnqueued
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.pritabex.app.data.repository.ApiErrors
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * RobolectricTestRunner runs the Android framework on the JVM, so shadowOf can drive the main
 * looper and read the activities each test starts.
 */
@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    /**
     * This rule is not registered with JUnit on its own; it reaches JUnit only through the rule on
     * the next line, which is built from it.
     */
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    /**
     * Source of the relay server, signed-in session stores, API clients and the second storage
     * context; its server is stopped in stop after every test.
     */
    private val relay = RelayTestAccounts()
    /**
     * Every in-memory database that viewModel builds is added here, so stop can close each one,
     * however many view models a test made.
     */
    private val databases = mutableListOf<AppDatabase>()
    private val phoneContext: Context = ApplicationProvider.getApplicationContext()
    /**
     * The second party's context, passed to viewModel for the tablet or the contact so its entry
     * in stores stays apart from the phone's.
     */
    private val tabletContext = relay.secondStorage()
    /**
     * viewModel records each session store under its context, and a second call with the same
     * context replaces the entry; getValue throws if no view model was built for that context yet.
     */
    private val stores = mutableMapOf<Context, EncryptedSessionStore>()
    /**
     * A new random id for each test instance, while the phone always uses the literal id "phone".
     */
    private val tabletId = UUID.randomUUID().toString() // a sealed transfer names its device by a UUID

    /**
     * Runs before each test, so FileProvider root data cached by an earlier test is dropped before
     * any content Uri here is built.
     */
    @Before
    fun forgetCachedFileProviderRoots() = forgetFileProviderRoots()

    /**
     * Closes every database first, then stops the shared relay server.
     */
    @After
    fun stop() {
        databases.forEach { it.close() }
        relay.server.stop()
    }

    /**
     * Builds one device's full dependency graph: the relay's signed-in session store, a fresh
     * in-memory database, device and custody key stores, and the repositories wired into the view
     * model. The default email makes the phone account; contacts passes another email to make a
     * second account.
     */
    private fun viewModel(deviceId: String, context: Context, email: String = "ana@example.org"): FilesViewModel {
        // Registered under its context, so tests can later fetch the same store for linking
        // devices or building workers.
        val store: EncryptedSessionStore = relay.phone(email, deviceId, context).also { stores[context] = it }
        val api = relay.appApi(store)
        // Tests call DAO methods through runBlocking on the test thread, which Room would
        // otherwise refuse as main-thread access.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().also { databases += it }
        val keys = DeviceKeyStore(context)
        val custody = ContactClipboardKeyStore(context, store)
        // The file repository's manualE2e and store are reused below, so both batch repositories
        // share them with the file repository instead of getting their own.
        val files = relay.files(store, context, db)
        val manual = files.manualE2e
        val entry = files.store
        // Built from the same store, both as its session source and inside its AuthInterceptor.
        val apiFactory = IssuerBoundApiFactory(store, AuthInterceptor(store))
        // Arguments go in constructor order; the grant and clipboard crypto repositories are
        // handed over as lambdas that capture keys and custody, so each one built later uses this
        // device's same key stores.
        return FilesViewModel(
            files,
            BatchRepository(api, manual, db.outboxDao(), store, BatchRepository2(api, manual, db.outboxDao(), entry, store, context), entry, files.clipboards, context),
            DeviceRepository(
                api, db.cachedDeviceDao(), db.outboxDao(), files.notifier, store, apiFactory,
                { ContactGrantRepository(store, { keys }, { custody }, apiFactory, context) }, { ClipboardCryptoRepository(api, store, keys) },
            ),
            ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store, keys),
            store,
            FileApprovalRepository(api, store, keys, custody, context),
            SecureShareImportStore(context, store),
            ShareLinkRepository(api, store, db.shareLinkUploadIntentDao(), E2eKeyStore(context), context),
            context,
        )
    }

    /** Runs the main looper (and its clock) until [done] holds; network replies arrive on other threads. */
    private fun <T> waitFor(value: () -> T?): T {
        // Up to 800 rounds, each advancing the main looper's clock by 50 ms and running what is
        // due, then sleeping 10 ms of real time for other threads. The worst case is 40 s of
        // looper time and about 8 s of real sleep.
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A non-null value ends the wait; repeat is inline, so this return leaves waitFor
            // itself. Callers use takeIf to turn a false condition into null and keep polling.
            value()?.let { return it }
            Thread.sleep(10)
        }
        // fail always throws, but its declared return type is void, so the throw below lets the
        // function end with type Nothing.
        fail("condition not reached")
        throw AssertionError()
    }

    /**
     * One picked file goes from the phone through the relay into the tablet's inbox, and deleting
     * it clears the phone's Outbox.
     */
    @Test
    fun filePickedOnThePhoneIsUploadedAndListedInTheTabletsInbox() {
        val phone = viewModel("phone", phoneContext)
        val tablet = viewModel(tabletId, tabletContext)
        // Both view models must exist first, since linkDevices is given each side's repository and
        // the store recorded in stores.
        runBlocking { relay.linkDevices(phone.fileRepository, stores.getValue(phoneContext), phoneContext, tablet.fileRepository, stores.getValue(tabletContext), tabletContext) }
        // 1,500,000 bytes whose values cycle through 0 to 250.
        val content = ByteArray(1_500_000) { (it % 251).toByte() }
        val picked = File(phoneContext.cacheDir, "report.pdf").apply { writeBytes(content) }

        // The target is the tablet's device id; the call returns at once, and the outcome shows
        // later on the view model's flows.
        phone.importFiles(phoneContext, listOf(Uri.fromFile(picked)), tabletId)
        // The picked file has no display name on a file: Uri, so it goes out as "file".
        assertEquals("file", waitFor { phone.importResult.value })
        assertEquals("Sent — delivery status is in Outbox", phone.syncFlow.value)
        // single asserts the import left exactly one outbox row.
        val sent = runBlocking { phone.fileRepository.outboxDao.getAll() }.single()
        assertEquals("sent", sent.status)

        // singleOrNull gives null for zero or several items, so the wait below keeps polling until
        // exactly one file is listed.
        tablet.refresh(true)
        val received = waitFor { tablet.incomingFiles.value.singleOrNull() }
        // The tablet lists the file under the same id the phone's outbox row records.
        assertEquals(sent.fileRecordId, received.id)

        // Deleting the sent file takes it off the Outbox.
        phone.deleteTransfer(sent) {}
        // Polls until the Outbox has no rows; takeIf turns a non-empty list into null.
        waitFor { runBlocking { phone.fileRepository.outboxDao.getAll() }.takeIf { it.isEmpty() } }
    }

    @Test
    fun filesPickedTogetherAreStagedInTheOutboxAndTheWorkerUploadsThemToTheTablet() {
        // Set up before the view model exists, so the work it enqueues lands in this WorkManager
        // and the single unique work looked up below belongs to this test.
        initializeFreshWorkManager(phoneContext)
        val phone = viewModel("phone", phoneContext)
        val tablet = viewModel(tabletId, tabletContext)
        runBlocking { relay.linkDevices(phone.fileRepository, stores.getValue(phoneContext), phoneContext, tablet.fileRepository, stores.getValue(tabletContext), tabletContext) }
        // A short text file and 900,000 bytes whose values cycle through 0 to 250.
        val contents = listOf("a.txt" to "first file".toByteArray(), "b.bin" to ByteArray(900_000) { (it % 251).toByte() })
        // Picked as the document picker hands them out: content Uris whose provider names the file.
        val picked = contents.map { (name, bytes) ->
            val file = File(phoneContext.cacheDir, "downloads/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            // The authority is the package name plus ".fileprovider"; unlike the file: Uri in the
            // first test, this Uri carries a display name.
            FileProvider.getUriForFile(phoneContext, "${phoneContext.packageName}.fileprovider", file)
        }

        // Several picked files are staged together (StageSharedFiles), not uploaded one by one; the
        // refreshes the linking started end first, as a finished refresh clears the message.
        waitFor { phone.pendingActions.takeIf { it.isEmpty() } }
        // After this call the files are only staged: both rows stay queued until the worker runs.
        phone.importFiles(phoneContext, picked, tabletId)
        assertEquals("2 files added to Outbox", waitFor { phone.errorMessage.value })
        assertEquals(listOf("queued", "queued"), runBlocking { phone.fileRepository.outboxDao.getAll() }.map { it.status })
        // ManualTransferWorker, as WorkManager starts it, uploads the staged files.
        val work = WorkManager.getInstance(phoneContext).getWorkInfosForUniqueWork("pritabex_manual_transfer_queue").get().single()
        // Builds the worker around the phone's own repositories and store, so it reads the same
        // outbox rows the import wrote.
        val factory = object : WorkerFactory() {
            override fun createWorker(c: Context, n: String, p: WorkerParameters) = ManualTransferWorker(c, p, phone.fileRepository, phone.batchRepository, stores.getValue(phoneContext))
        }
        // Runs the enqueued work by its id through the factory and requires success before
        // checking the rows.
        assertEquals(ListenableWorker.Result.success(), runBlocking { runEnqueued(phoneContext, work.id, factory) })
        assertEquals(listOf("sent", "sent"), runBlocking { phone.fileRepository.outboxDao.getAll() }.map { it.status })

        tablet.refresh(true)
        // Polls until both files are listed, not just the first one to arrive.
        val inbox = waitFor { tablet.incomingFiles.value.takeIf { it.size == 2 } }
        contents.forEach { (name, bytes) ->
            var opened: File? = null
            // Each file is found by its original name, so the check does not depend on list order.
            // The callback sets opened, and the wait polls until it does.
            tablet.openFile(inbox.single { it.originalFileName == name }.id, null, tabletContext, name) { opened = it }
            assertArrayEquals(bytes, waitFor { opened }.readBytes())
        }
    }

    @Test
    fun clearHistoryOnTheOutboxHidesOnlyTheFinishedTransfers() {
        val phone = viewModel("phone", phoneContext)
        val outbox = phone.fileRepository.outboxDao
        runBlocking {
            // Status doubles as id and file name, so the assertion below can tell the rows apart
            // by fileRecordId.
            for (status in listOf("delivered", "uploading")) outbox.upsert(OutboxItem(
                fileRecordId = status, relativePath = "$status.txt", originalFileName = "$status.txt", sizeBytes = 10,
                uploadedAtUtc = "2026-01-01T00:00:00Z", ackCount = 0, deviceCount = 1, status = status, bundleId = null,
                targetDeviceId = tabletId, targetRecipientUserId = null, localPath = null, progressPercent = 0,
                errorMessage = null, targetDeviceName = null, deliveredAtUtc = null, sourceUri = null,
                locallyDismissed = false, expiresAtUtc = null, relayOutcome = ""))
        }

        // The Outbox's clear-history button (ClearHistoryAction for the Outbox tab, SuspendAction kind 20).
        phone.clearCompleted()
        // The delivered transfer leaves the Outbox; the one still uploading stays.
        waitFor { runBlocking { outbox.getAll() }.takeIf { rows -> rows.map { it.fileRecordId } == listOf("uploading") } }
        // The "clearOutboxHistory" request slot is freed once the history is cleared.
        waitFor { phone.pendingActions.takeIf { "clearOutboxHistory" !in it } }
    }

    @Test
    fun cancelOnAnOutboxRowUnderWayRemovesItsTransferAndOutboxCopy() {
        val phone = viewModel("phone", phoneContext)
        val outbox = phone.fileRepository.outboxDao
        // Each row is queued and gets a real local copy holding its id in cacheDir, so the test
        // can check afterwards that cancelling deletes it.
        fun row(id: String, bundleId: String?, recipient: String?) = OutboxItem(
            fileRecordId = id, relativePath = "$id.txt", originalFileName = "$id.txt", sizeBytes = 10,
            uploadedAtUtc = "2026-01-01T00:00:00Z", ackCount = 0, deviceCount = 1, status = "queued", bundleId = bundleId,
            targetDeviceId = tabletId, targetRecipientUserId = recipient,
            localPath = File(phoneContext.cacheDir, "$id.copy").apply { writeText(id) }.path, progressPercent = 0,
            errorMessage = null, targetDeviceName = null, deliveredAtUtc = null, sourceUri = null,
            locallyDismissed = false, expiresAtUtc = null, relayOutcome = "")
        // A row for the user's own device: no bundle and no recipient.
        val own = row("own", null, null)
        // Two rows sharing a bundle id and recipient form one contact batch.
        val batch = listOf(row("b1", "batch:pending:b", "contact-1"), row("b2", "batch:pending:b", "contact-1"))
        runBlocking { (batch + own).forEach { outbox.upsert(it) } }
        // Any message or file opened during cancellation fails the test, so both cancels must
        // finish without a message to the user.
        val messenger = object : app.ui.common.Messenger {
            override fun show(message: String) = fail(message)
            override fun open(file: File) = fail()
        }

        // The row's cancel (its remove button while under way): BackgroundTaskLambda case 19 runs
        // RepairCheckLambda variant 0, the own device's upload through ManualTransferE2eCoroutine
        // variant 3, the contact batch through ContactSyncAction, then FileRepository.runSync.
        phone.deleteTransfer(own, messenger) {}
        waitFor { runBlocking { outbox.getAll() }.takeIf { rows -> rows.none { it.fileRecordId == "own" } } }
        // Only the first batch row is cancelled, yet the wait below needs the Outbox empty, so
        // cancelling one row removes its whole batch.
        phone.deleteTransfer(batch[0], messenger) {}
        waitFor { runBlocking { outbox.getAll() }.takeIf { it.isEmpty() } }
        // Every local copy, the own row's and both batch rows', must be gone from disk.
        assertTrue((batch + own).none { File(it.localPath!!).exists() })
        // Each pending slot whose key starts with "cancelTransfer:" must be released.
        waitFor { phone.pendingActions.takeIf { slots -> slots.keys.none { it.startsWith("cancelTransfer:") } } }
    }

    @Test
    fun clearingTheInboxHistoryDismissesTheReceivedFilesAndDeletesTheirCopies() {
        // The copy is the file the tablet holds locally for the received notes.txt.
        val (tablet, copy) = receivedOnTablet()
        assertTrue(copy.isFile)

        // The Inbox's clear-history confirm (ClearHistoryAction kind 0, SuspendAction kind 11,
        // ManualTransferE2eCoroutine variant 5).
        ClearHistoryAction(tablet, FileHistoryClearIntent(0, tablet.currentIdentity()!!), 0, mutableStateOf<Any?>(null), mutableStateOf<Any?>(null)).invoke()
        // Matched exactly, including the typographic apostrophe in the message.
        waitFor { tablet.errorMessage.value.takeIf { it == "Inbox history and PritaBex’s private copies cleared" } }
        waitFor { tablet.incomingFiles.value.takeIf { it.isEmpty() } }
        assertTrue(!copy.exists())
    }

    @Test
    fun pickedFileThatIsGoneIsReportedAndNothingIsQueued() {
        val phone = viewModel("phone", phoneContext)
        // The Uri names a file in cacheDir that was never written.
        phone.importFiles(phoneContext, listOf(Uri.fromFile(File(phoneContext.cacheDir, "gone.pdf"))), tabletId)
        assertEquals(
            "Could not send file. The selected file is no longer available. Download it locally and select it again.",
            waitFor { phone.syncFlow.value },
        )
        // The failure happens before anything reaches the Outbox, so the table stays empty.
        assertEquals(emptyList<Any>(), runBlocking { phone.fileRepository.outboxDao.getAll() })
    }

    @Test
    fun fileToADeviceNotSetUpForEncryptedTransfersFailsWithTheSameMessageOnItsOutboxRow() {
        val phone = viewModel("phone", phoneContext)
        // Built only so the tablet's account and device exist on the relay; the view model itself
        // is never used.
        viewModel(tabletId, tabletContext) // signed in, never set up for encrypted transfers
        // getOrThrow fails the test at once if the phone cannot sync its device list; no
        // linkDevices call follows, so the tablet never gets set up.
        runBlocking { phone.fileRepository.syncDeviceSafely(stores.getValue(phoneContext).currentIdentity()!!).getOrThrow() }
        val picked = File(phoneContext.cacheDir, "report.pdf").apply { writeText("report") }

        phone.importFiles(phoneContext, listOf(Uri.fromFile(picked)), tabletId)
        val shown = waitFor { phone.syncFlow.value }
        val row = runBlocking { phone.fileRepository.outboxDao.getAll() }.single()
        assertEquals("failed", row.status)
        // The row's text, as the Outbox list renders it.
        assertEquals(shown, ApiErrors.localizeErrorMessage(phoneContext, row.errorMessage!!))
        // The shown text doubles as the assertion's failure message.
        assertTrue(shown, shown.contains("not ready for encrypted file transfers"))
    }

    @Test
    fun fileInTheTabletsInboxOpensFromTheFilesTabDownloadedIntact() {
        val phone = viewModel("phone", phoneContext)
        val tablet = viewModel(tabletId, tabletContext)
        runBlocking { relay.linkDevices(phone.fileRepository, stores.getValue(phoneContext), phoneContext, tablet.fileRepository, stores.getValue(tabletContext), tabletContext) }
        // 700,000 bytes whose values cycle through 0 to 240.
        val content = ByteArray(700_000) { (it % 241).toByte() }
        runBlocking {
            // Sends through the repository directly, skipping the view model's import path;
            // getOrThrow stops the test if queuing fails.
            phone.fileRepository.importAndEnqueue(content.inputStream(), tabletId, "song.ogg", null, "Tablet", false, phone.currentIdentity()!!) {}.getOrThrow()
        }

        // The screen is composed before the refresh so it shows the list the refresh brings.
        compose.setContent { FilesScreen(tablet) }
        tablet.refresh(true)
        waitFor { tablet.incomingFiles.value.singleOrNull() }
        // Not yet on this device, the row's open action reads "Keep … offline"; it downloads and opens the file.
        compose.onNodeWithContentDescription(phoneContext.getString(R.string.files_keep_offline, "song.ogg")).performClick()
        // The file is downloaded, checked and handed to a viewer through the app's FileProvider.
        val view = waitFor { shadowOf(phoneContext as Application).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Reads the bytes back through the Uri in the viewer intent and compares them with what
        // the phone sent.
        assertArrayEquals(content, phoneContext.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        // Opening also marks the single inbox row as downloaded.
        assertEquals(listOf(true), tablet.incomingFiles.value.map { it.isDownloaded })

        // Save as (the first commit's export: the file's action held until a document is picked)
        // copies it into the document the user picked.
        val picked = File(phoneContext.cacheDir, "picked.ogg")
        val received = tablet.incomingFiles.value.single()
        // Held in state the way the screen holds it until the document picker returns.
        val pendingExport = mutableStateOf(tablet.exportActionFor(received.id, received.ownerScope))
        onExportDestinationPicked(tablet, phoneContext, pendingExport, Uri.fromFile(picked))
        assertEquals("File saved", waitFor { tablet.errorMessage.value })
        // The held action is cleared once the destination has been handled.
        assertEquals(null, pendingExport.value)
        assertArrayEquals(content, picked.readBytes())

        // Deleting it removes the row and the local copy.
        compose.onNode(hasContentDescription(phoneContext.getString(R.string.files_delete)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitFor { tablet.incomingFiles.value.takeIf { it.isEmpty() } }
        compose.onNodeWithText("song.ogg").assertDoesNotExist()
    }
    /** A file the phone sent, downloaded into the tablet's Inbox: the tablet and the file's local copy. */
    private fun receivedOnTablet(): Pair<FilesViewModel, File> {
        val phone = viewModel("phone", phoneContext)
        val tablet = viewModel(tabletId, tabletContext)
        runBlocking { relay.linkDevices(phone.fileRepository, stores.getValue(phoneContext), phoneContext, tablet.fileRepository, stores.getValue(tabletContext), tabletContext) }
        runBlocking {
            phone.fileRepository.importAndEnqueue("minutes".byteInputStream(), tabletId, "notes.txt", null, "Tablet", false, phone.currentIdentity()!!) {}.getOrThrow()
        }
        tablet.refresh(true)
        val received = waitFor { tablet.incomingFiles.value.singleOrNull() }
        // The refresh is over before the file is opened, so it cannot write the row back undownloaded.
        waitFor { tablet.pendingActions.takeIf { "refresh" !in it } }
        // runIoBlock yields the local File for the received id under the tablet's current session;
        // it becomes the second half of the pair.
        return tablet to runBlocking { tablet.fileRepository.runIoBlock(received.id, stores.getValue(tabletContext).currentAuthSession()) }
    }

    /**
     * [receivedOnTablet], with the notice the tablet's contact files setup leaves in the card above
     * the lists; the tab is shown.
     */
    private fun receivedUnderANotice(): Pair<FilesViewModel, File> {
        // Starts from the same received file, then runs the contact files setup so its notice
        // appears above the lists.
        val (tablet, copy) = receivedOnTablet()
        tablet.enableContactFiles(tablet.currentIdentity()!!)
        // Waits for the setup's success message, whose text comes from the app's string resources.
        assertEquals(phoneContext.getString(R.string.files_own_security_enabled), waitFor { tablet.syncFlow.value })
        // Every pending action must finish before the screen is composed, so none of them lands in
        // the middle of the UI checks.
        waitFor { tablet.pendingActions.takeIf { it.isEmpty() } }
        compose.setContent {
            // Captured so tests can read activities started for a result through
            // shadowOf(activity).
            activity = LocalContext.current as ComponentActivity
            FilesScreen(tablet)
        }
        return tablet to copy
    }
    /**
     * Set only inside setContent; reading it before the screen is composed throws.
     */
    private lateinit var activity: ComponentActivity

    @Test
    fun aReceivedFileDeletedFromTheTabLeavesWithItsLocalCopyOnceTheNoticeAboveIsDismissed() {
        val (tablet, copy) = receivedUnderANotice()
        // The notice card takes the Inbox list's room on a small screen; its dismiss clears it.
        compose.onNodeWithContentDescription(phoneContext.getString(android.R.string.ok)).performClick()
        compose.onNodeWithTag("transfer_issue").assertDoesNotExist()
        compose.onNode(hasContentDescription(phoneContext.getString(R.string.files_delete)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitFor { tablet.incomingFiles.value.takeIf { it.isEmpty() } }
        // Deleting from the tab also removes the tablet's local copy.
        assertFalse(copy.exists())
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
    }

    @Test
    fun saveAsFromTheTabShowsItsOutcomeInFrontOfAnOlderNotice() {
        val (tablet, _) = receivedUnderANotice()
        // Save as from the row's options: the document picker's result is where the copy goes.
        fun saveTo(destination: File) {
            compose.onNodeWithContentDescription(phoneContext.getString(R.string.transfer_actions_file_options, "notes.txt")).performClick()
            compose.onNodeWithTag("files_incoming_save_as").performClick()
            // Read from the activity's shadow, since the document picker is launched for a result
            // from that activity.
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination)))
        }
        val picked = File(phoneContext.cacheDir, "picked.txt")
        saveTo(picked)
        // errorMessage may be null or still show the older notice, so the wait goes on until it
        // reads exactly "File saved".
        waitFor { tablet.errorMessage.value?.takeIf { it == "File saved" } }
        // The outcome must be on screen as well as in state, shown in front of the older notice.
        compose.onNodeWithText("File saved").assertExists()
        assertEquals("minutes", picked.readText())
        // A destination that cannot be opened.
        saveTo(File(phoneContext.cacheDir, "gone/picked.txt"))
        waitFor { tablet.errorMessage.value?.takeIf { it == "Could not save this file" } }
        compose.onNodeWithText("Could not save this file").assertExists()
    }

    @Test
    @Config(qualifiers = "w900dp-h1200dp") // wide enough for the detail pane
    fun aReceivedFileSelectedOnAWideScreenIsShownInTheDetailPane() {
        val phone = viewModel("phone", phoneContext)
        val tablet = viewModel(tabletId, tabletContext)
        runBlocking { relay.linkDevices(phone.fileRepository, stores.getValue(phoneContext), phoneContext, tablet.fileRepository, stores.getValue(tabletContext), tabletContext) }
        runBlocking { phone.fileRepository.importAndEnqueue(ByteArray(10).inputStream(), tabletId, "song.ogg", null, "Tablet", false, phone.currentIdentity()!!) {}.getOrThrow() }
        compose.setContent { FilesScreen(tablet) }
        tablet.refresh(true)
        waitFor { tablet.incomingFiles.value.singleOrNull() }
        // Clicking the row's name selects it.
        compose.onNodeWithText("song.ogg").performClick()
        compose.onNodeWithText(phoneContext.getString(R.string.files_dismiss)).assertExists()
        // The pane now shows the file instead of its empty prompt.
        compose.onNodeWithText(phoneContext.getString(R.string.files_select_file)).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // the link rows are composed without scrolling
    fun linkCreatedForAFileIsListedAndRevokedUnlessUndone() {
        val phone = viewModel("phone", phoneContext)
        // 300,000 bytes whose values cycle through 0 to 6.
        val picked = File(phoneContext.cacheDir, "notes.txt").apply { writeBytes(ByteArray(300_000) { (it % 7).toByte() }) }
        // The refresh the view model starts is done first, so its link list cannot land after the revoke.
        waitFor { phone.pendingActions.takeIf { it.isEmpty() } }

        phone.createShareLink(Uri.fromFile(picked), "notes.txt")
        // shareLinkToken holds the link's address, which must equal the listed link's
        // localShareUrl.
        val url = waitFor { phone.shareLinkToken.value }
        val link = waitFor { phone.visibleShareLinks.value.singleOrNull() }
        assertEquals(url, link.localShareUrl)

        // Each call loads up to 10 links from the relay and maps each to whether it has a revoke
        // time, so the checks below see the relay's state, not the screen's.
        val revoked = { runBlocking { phone.shareLinkRepository.loadShareLinks(10, phone.currentIdentity()) }.getOrThrow().map { it.revokedAtUtc != null } }

        // Revoke hides the link behind an undo snackbar; Undo brings it back, still live.
        compose.setContent { FilesScreen(phone) }
        // The new link goes to the share sheet once, and its handoff dialog closes.
        val chooser = waitFor { shadowOf(phoneContext as Application).nextStartedActivity }
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithTag("share-link-handoff-link").assertDoesNotExist()
        // The Outbox tab's label is formatted with a count of 0.
        compose.onNodeWithText(phoneContext.getString(R.string.files_tab_outbox, 0)).performClick()
        compose.onNodeWithText(link.fileName).assertExists()
        // The row's Share hands the kept address to the share sheet again.
        compose.onNodeWithText(phoneContext.getString(R.string.files_share)).performClick()
        // The share sheet opens right after the click, so there is no wait here.
        val shared = shadowOf(phoneContext as Application).nextStartedActivity
        assertEquals(url, shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText(phoneContext.getString(R.string.files_link_revoke)).performClick()
        compose.onNodeWithText(link.fileName).assertDoesNotExist()
        compose.onNodeWithText(phoneContext.getString(R.string.undo_action)).performClick()
        compose.onNodeWithText(link.fileName).assertExists()
        // After the undo the relay still lists the link as not revoked.
        assertEquals(listOf(false), revoked())

        // Without undo, the link is revoked once the snackbar ends.
        compose.onNodeWithText(phoneContext.getString(R.string.files_link_revoke)).performClick()
        // Moves the compose clock 10 s on, so the undo snackbar ends and the revoke goes through.
        compose.mainClock.advanceTimeBy(10_000)
        // Polls the relay until the only link reports a revoke time.
        waitFor { revoked().takeIf { it == listOf(true) } }
        waitFor { phone.visibleShareLinks.value.takeIf { it.isEmpty() } }

        // Listed again by a refresh, the revoked link shows as revoked and offers no Revoke.
        phone.refresh(true)
        waitFor { phone.visibleShareLinks.value.singleOrNull() }
        compose.onNodeWithText(phoneContext.getString(R.string.files_link_revoked)).assertExists()
        compose.onNodeWithText(phoneContext.getString(R.string.files_link_revoke)).assertDoesNotExist()
    }
    @Test
    fun createLinkOnTheTabMakesALinkForAPickedFileThatTheOutboxLists() {
        val phone = viewModel("phone", phoneContext)
        val picked = File(phoneContext.cacheDir, "plan.txt").apply { writeText("plan") }
        // All of the view model's start-up work must finish before the screen is composed.
        waitFor { phone.pendingActions.takeIf { it.isEmpty() } }
        compose.setContent {
            activity = LocalContext.current as ComponentActivity
            FilesScreen(phone)
        }
        // Create link opens the document picker; the picked file opens the link dialog with its limits.
        compose.onNodeWithText(phoneContext.getString(R.string.files_create_link)).performClick()
        // The picker is started from the captured activity, so its shadow holds the request.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The dialog is shown once a node with the text 24 exists.
        compose.onNodeWithText("24").assertExists()
        compose.onNodeWithTag("files_link_create").performClick()
        val link = waitFor { phone.visibleShareLinks.value.singleOrNull() }
        // Made on the stand-in with the dialog's limits: no download limit.
        assertEquals(listOf(null), runBlocking { phone.shareLinkRepository.loadShareLinks(10, phone.currentIdentity()) }.getOrThrow().map { it.maxDownloads })
        compose.onNodeWithText(phoneContext.getString(R.string.files_tab_outbox, 0)).performClick()
        compose.onNodeWithText(link.fileName).assertExists()
        // A Revoke button means the new link is still live.
        compose.onNodeWithText(phoneContext.getString(R.string.files_link_revoke)).assertExists()
    }
    @Test
    fun linkDialogConfirmRefusesBadLimitsAndMakesTheLinkForTheCurrentPick() {
        val phone = viewModel("phone", phoneContext)
        val picked = File(phoneContext.cacheDir, "report.txt").apply { writeText("quarterly") }
        waitFor { phone.pendingActions.takeIf { it.isEmpty() } }
        // Ties the pick to the current identity, the token store's current epoch and the pick id
        // "pick-1".
        val episode = ShareLinkPickerEpisode(phone.currentIdentity()!!, phone.tokenStore.epoch.value, "pick-1")
        val selection = ShareLinkPickerSelection(Uri.fromFile(picked), episode)
        // The dialog is open while this state holds the selection; a successful confirm sets it to
        // null.
        val dialog = mutableStateOf<ShareLinkPickerSelection?>(selection)
        // Runs the dialog's confirm with the given hours and download limit as raw strings.
        fun confirm(hours: String, downloads: String) =
            DeclineAction(selection, phone, phoneContext, dialog, mutableStateOf(hours), mutableStateOf(downloads), 1).invoke()

        // More hours than a year: the dialog stays open with the limits notice, and nothing is made.
        confirm("8761", "")
        assertEquals(selection, dialog.value)
        assertEquals(phoneContext.getString(R.string.files_msg_bad_link_limits), phone.syncFlow.value)
        // Valid limits close the dialog and make the link.
        confirm("48", "3")
        assertEquals(null, dialog.value)
        waitFor { phone.shareLinkToken.value }
        // The link was made with the confirmed download limit of 3.
        assertEquals(listOf(3), runBlocking { phone.shareLinkRepository.loadShareLinks(10, phone.currentIdentity()) }.getOrThrow().map { it.maxDownloads })

        // With no share sheet to open, the link's handoff dialog stays: it shows the link, and Dismiss closes it.
        shadowOf(phoneContext as Application).checkActivities(true)
        compose.setContent { FilesScreen(phone) }
        // The dialog shows the link's full address as its text.
        compose.onNodeWithTag("share-link-handoff-link").assertTextEquals(phone.shareLinkToken.value!!)
        compose.onNodeWithTag("share-link-handoff-dismiss").performClick()
        compose.onNodeWithTag("share-link-handoff-link").assertDoesNotExist()
        // The next link's Copy puts it on the clipboard with the copied message and closes the dialog.
        phone.createShareLink(Uri.fromFile(picked), "report.txt")
        val next = waitFor { phone.shareLinkToken.value }
        compose.onNodeWithTag("share-link-handoff-copy").performClick()
        // The first item of the primary clip must be the new link's address.
        assertEquals(next, phoneContext.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(phoneContext.getString(R.string.share_link_copied), phone.syncFlow.value)
        compose.onNodeWithTag("share-link-handoff-link").assertDoesNotExist()
    }
    @Test
    fun fileSharedIntoTheAppIsADraftOnTheFilesTabThatOpensTheReview() {
        val phone = viewModel("phone", phoneContext)
        // Stored as the share sheet stores one shared file: a content Uri through importFromUri.
        val shared = File(phoneContext.cacheDir, "downloads/plan.txt").apply { parentFile!!.mkdirs(); writeText("plan") }
        val uri = FileProvider.getUriForFile(phoneContext, "${phoneContext.packageName}.fileprovider", shared)
        // The returned draft carries the importId that the review intent must pass along.
        val draft = phone.secureShareImportStore.importFromUri(phoneContext.contentResolver, uri)

        compose.setContent { FilesScreen(phone) }
        phone.refresh(true)
        // A refresh makes the draft appear in pendingImports; the wait needs exactly one.
        waitFor { phone.pendingImports.value.singleOrNull() }
        compose.onNodeWithText("plan.txt").assertExists()
        compose.onNodeWithText(phoneContext.getString(R.string.components_draft_open)).performClick()
        val review = waitFor { shadowOf(phoneContext as Application).nextStartedActivity }
        // The review goes to ShareReceiverActivity with its review action and a list holding only
        // this draft's id.
        assertEquals(ShareReceiverActivity::class.java.name, review.component?.className)
        assertEquals("com.pritabex.app.action.REVIEW_SECURE_IMPORTS", review.action)
        assertEquals(listOf(draft.importId), review.getStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS"))

        compose.onNodeWithText(phoneContext.getString(R.string.components_draft_discard)).performClick()
        // Discard removes the draft from pendingImports as well as from the screen.
        waitFor { phone.pendingImports.value.takeIf { it.isEmpty() } }
        compose.onNodeWithText("plan.txt").assertDoesNotExist()
    }

    /** Ana and Bo (on the tablet) as contacts: both publish their keys, Bo sets up contact files, Ana accepts Bo's invite. */
    private fun contacts(): Triple<FilesViewModel, FilesViewModel, Contact> {
        // Set up first, so the batches queued by later sends land in this WorkManager.
        initializeFreshWorkManager(phoneContext)
        val ana = viewModel("phone", phoneContext)
        // A second account with its own email and context, so the two are separate users rather
        // than two devices of one.
        val bo = viewModel("bo-phone", tabletContext, "bo@example.org")
        val boStore = stores.getValue(tabletContext)
        runBlocking {
            // Both accounts publish their key sets before contact files are set up.
            ana.batchRepository.manualE2e.security.syncOwnKeySet()
            bo.batchRepository.manualE2e.security.syncOwnKeySet()
        }
        bo.enableContactFiles(bo.currentIdentity()!!)
        // Polls until the setup flag drops back to false.
        waitFor { bo.enableInProgress.value.takeIf { !it } }
        // The second account creates a contact invite with an empty body map, and the sender
        // resolves its join URL.
        runBlocking { ana.contactsRepository.resolveInvite(relay.appContactsApi(boStore).createContactInvite(emptyMap()).body()!!.joinUrl) }
        ana.refresh(true)
        // sharedLinks holds more than contacts, so only Contact entries are counted, and exactly
        // one must appear.
        return Triple(ana, bo, waitFor { ana.sharedLinks.value.filterIsInstance<Contact>().singleOrNull() })
    }

    /** ManualTransferWorker, as WorkManager starts it, sends Ana's queued batches. */
    private fun sendQueued(ana: FilesViewModel): List<androidx.work.WorkInfo> {
        val works = WorkManager.getInstance(phoneContext).getWorkInfosForUniqueWork("pritabex_manual_transfer_queue").get()
        val factory = object : WorkerFactory() {
            override fun createWorker(c: Context, n: String, p: WorkerParameters) = ManualTransferWorker(c, p, ana.fileRepository, ana.batchRepository, stores.getValue(phoneContext))
        }
        works.forEach { assertEquals(ListenableWorker.Result.success(), runBlocking { runEnqueued(phoneContext, it.id, factory) }) }
        return works
    }

    @Test
    fun filesPickedForAContactGoToTheOutboxAndAreAcceptedThere() {
        val (ana, bo, contact) = contacts()

        val contents = listOf("a.txt" to "first file".toByteArray(), "b.bin" to ByteArray(70_000) { (it % 251).toByte() })
        val picked = contents.map { (name, bytes) -> Uri.fromFile(File(phoneContext.cacheDir, name).apply { writeBytes(bytes) }) }
        // The contact's button on the Files tab opens the document picker (AttachFileClick); the picked files go to the contact.
        lateinit var activity: ComponentActivity
        compose.setContent {
            activity = LocalContext.current as ComponentActivity
            FilesScreen(ana)
        }
        // The button is found by the contact's nickname, or by its display name when there is
        // none.
        compose.onNodeWithText(contact.nickname ?: contact.displayName).performSemanticsAction(SemanticsActions.OnClick)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Returns both files as ClipData, the first as a raw Uri item and the second added as
        // another item, the form a multi-file pick takes.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        val added = "2 file(s) added to Outbox"
        assertEquals(added, waitFor { ana.syncFlow.value })
        // ManualTransferWorker, as WorkManager starts it, sends the queued batches (one a file); each
        // import queued a run, and a run sends every batch still pending.
        assertEquals(2, sendQueued(ana).size)
        // Both rows are sent, and neither keeps a local path.
        assertEquals(listOf("sent" to null, "sent" to null), runBlocking { ana.fileRepository.outboxDao.getAll() }.map { it.status to it.localPath })
        // The batch's outbox copies are deleted once it is sent.
        assertEquals(0, File(phoneContext.filesDir, "manual-outbox").list()!!.size)

        bo.acceptContactTransfers()
        // importResult must read b.bin once the contact accepts the transfers.
        assertEquals("b.bin", waitFor { bo.importResult.value })
        // Both are listed in Bo's inbox, downloaded, and open from there intact.
        val inbox = waitFor { bo.incomingFiles.value.takeIf { it.size == 2 } }
        contents.forEach { (name, bytes) ->
            var opened: File? = null
            bo.openFile(inbox.single { it.originalFileName == name }.id, null, tabletContext, name) { opened = it }
            assertArrayEquals(bytes, waitFor { opened }.readBytes())
        }

        // Once Bo is no longer a contact, files picked for him are refused and nothing is queued.
        runBlocking { relay.appContactsApi(stores.getValue(phoneContext)).removeContact(contact.contactUserId) }
        ana.sendFilesToContact(phoneContext, picked, contact)
        // The earlier "added" message may still be shown, so the wait skips it and takes the next
        // one.
        assertEquals("This contact is no longer available. Refresh Contacts.", waitFor { ana.syncFlow.value?.takeIf { it != added } })
        // Still only the two earlier rows: nothing new was queued.
        assertEquals(2, runBlocking { ana.fileRepository.outboxDao.getAll() }.size)
    }

    @Test
    fun contactOfferDeclinedOnTheFilesTabLeavesTheOffersUnaccepted() {
        val (ana, bo, contact) = contacts()
        val picked = Uri.fromFile(File(phoneContext.cacheDir, "offer.txt").apply { writeText("not wanted") })
        ana.sendFilesToContact(phoneContext, listOf(picked), contact)
        assertEquals("1 file(s) added to Outbox", waitFor { ana.syncFlow.value })
        sendQueued(ana)

        // Bo's Files tab lists the offer with its own buttons; Decline answers it on the relay.
        bo.refresh(true)
        // The offer reaches the contact only after the sender's queued batch has run and the
        // contact has refreshed.
        val offer = waitFor { bo.contactOffers.value.singleOrNull() }
        compose.setContent { FilesScreen(bo) }
        compose.onNodeWithTag("files_contact_offer_decline").performClick()
        assertEquals("Offer declined", waitFor { bo.errorMessage.value })
        waitFor { bo.contactOffers.value.takeIf { it.isEmpty() } }
        // The offer's row tag includes its id, so this checks that exact row is gone.
        compose.onNodeWithTag("contact-file-offer-${offer.id}").assertDoesNotExist()
        // Declined, it can no longer be accepted, and nothing reached Bo's inbox.
        assertEquals(409, runBlocking { bo.fileRepository.api.acceptContactTransfer(offer.id, "{}".toByteArray().toRequestBody()) }.code())
        assertEquals(emptyList<Any>(), bo.incomingFiles.value)
    }

    @Test
    fun replacingOwnFileKeysPublishesANewKeySetThisPhoneHolds() {
        val phone = viewModel("phone", phoneContext)
        val api = phone.fileRepository.api
        runBlocking { phone.batchRepository.manualE2e.security.syncOwnKeySet() }
        phone.enableContactFiles(phone.currentIdentity()!!)
        // Polls until setupOwner is non-null, meaning the setup has finished.
        waitFor { phone.setupOwner }
        assertEquals(phoneContext.getString(R.string.files_own_security_enabled), phone.syncFlow.value)
        // The key set published before the replacement, kept for comparison.
        val before = runBlocking { api.getContactClipboardOwnKeySet() }.body()!!

        compose.setContent { FilesScreen(phone) }
        compose.onNodeWithText(phoneContext.getString(R.string.files_replace_own_file_keys)).performClick()
        // Polls the relay until the published key set's id differs from the earlier one.
        val after = waitFor { runBlocking { api.getContactClipboardOwnKeySet() }.body()?.takeIf { it.keySetId != before.keySetId } }
        assertEquals("current", after.state)
        // The phone holds the private half of the newly published set.
        val held = runBlocking { phone.batchRepository.manualE2e.security.syncOwnKeySet() }as ServiceSuccess<*>
        assertEquals(after.keySetId, (held.value as ContactClipboardLocalKeySet).publicKeySet.keySetId)
    }

    @Test
    fun contactFilesSetupWaitsWhileAnOwnDeviceAsksToJoin() {
        val phone = viewModel("phone", phoneContext)
        val store = stores.getValue(phoneContext)
        runBlocking {
            phone.batchRepository.manualE2e.security.syncOwnKeySet()
            // A laptop asks to join Ana's account by an account invite.
            val invite = phone.fileRepository.api.createAccountScopeInvite(CreateAccountScopeInviteRequest(store.currentAuthSession().folderId!!, "phone", "Pixel")).body()!!
            // Another device's join goes through a client whose interceptor only passes requests
            // on. It sends the invite id, the secret query value cut from the join URL, device
            // details, and a new P-256 public key in Base64.
            relay.retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java).consumeInvite(ConsumeInviteRequest(invite.inviteId,
                Regex("secret=([^&]+)").find(invite.joinUrl)!!.groupValues[1], "laptop", "Laptop", "windows", null, null, null,
                java.util.Base64.getEncoder().encodeToString(java.security.KeyPairGenerator.getInstance("EC").apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }.generateKeyPair().public.encoded)))
        }
        // The security check (SyncRetryCoroutine, SecurityCheckSuspend) shows the waiting device instead of syncing.
        phone.enableContactFiles(phone.currentIdentity()!!)
        // The setup reports the one waiting device instead of going on.
        assertEquals("1 device is waiting for approval.", waitFor { phone.syncFlow.value })
        waitFor { phone.enableInProgress.value.takeIf { !it } }
        // The setup never completes, so setupOwner stays null.
        assertEquals(null, phone.setupOwner)
    }

    @Test
    fun aFailedContactFilesSetupSaysWhyAndOffersTheKeyReviewOnlyWhenTheKeysDiffer() {
        val phone = viewModel("phone", phoneContext)
        val owner = phone.currentIdentity()!!
        // SyncRetryCoroutine hands a failure that escaped the security check to RetryFailureAction (FilesDeferredAction kind 0).
        RetryFailureAction(IllegalStateMessageException("Existing file keys differ. Review them on the device that holds them."), phone, owner, true)()
        assertEquals(phoneContext.getString(R.string.files_own_security_keys_differ), phone.syncFlow.value)
        // It also sets keysDiffer and records the owner as the refused request, which together
        // offer the key review.
        assertTrue(phone.keysDiffer.value)
        assertEquals(owner, phone.refusedRequest)
        // Any other failure, here an IOException with the flag false, replaces the message and
        // clears both values.
        RetryFailureAction(java.io.IOException("offline"), phone, owner, false)()
        assertEquals(phoneContext.getString(R.string.files_own_security_check_failed), phone.syncFlow.value)
        assertFalse(phone.keysDiffer.value)
        assertEquals(null, phone.refusedRequest)
    }

    @Test
    fun contactFilesSetupOffersAnUnfinishedRepairForReviewAndFinishingItRepairsTheKeys() {
        val phone = viewModel("phone", phoneContext)
        val owner = phone.currentIdentity()!!
        val e2e = phone.fileRepository.manualE2e
        runBlocking { e2e.security.syncOwnKeySet() }
        // A key replacement was prepared in this phone's custody and never finished.
        val published = runBlocking { phone.fileRepository.api.getContactClipboardOwnKeySet(peek = true, session = owner) }.body()!!
        // The relay's address in canonical form, as the custody rotation expects it.
        val relayOrigin = app.trust.ApprovalCrypto.canonicalOrigin(stores.getValue(phoneContext).serverUrl!!)
        // Prepares a key rotation in the phone's custody but never finishes it, leaving an open
        // repair.
        e2e.custody.rotateKeys(relayOrigin, published.participantId, published.directoryRevision, published.grantEpoch, true)
        // The setup's security check (SecurityCheckSuspend) offers the open repair instead of syncing.
        phone.enableContactFiles(owner)
        // reviewState becomes non-null with the owner's id when the setup finds the open repair.
        val review = waitFor { phone.reviewState.value }
        assertEquals(owner, review.id)
        assertEquals(phoneContext.getString(R.string.files_repair_finish_body), phone.syncFlow.value)
        waitFor { phone.enableInProgress.value.takeIf { !it } }
        // Finishing it from the tab (ReviewActionCallback kind 0, BackgroundTaskLambda case 21) publishes the new keys.
        compose.setContent { FilesScreen(phone) }
        // The button waits while the tab's own start-up refresh runs.
        waitFor { true.takeIf { runCatching { compose.onNodeWithTag("files_repair_finish").assertIsEnabled() }.isSuccess } }
        compose.onNodeWithTag("files_repair_finish").performClick()
        // Polls until the message starting "New contact identity created" appears.
        waitFor { phone.errorMessage.value?.takeIf { it.startsWith("New contact identity created") } }
        waitFor { true.takeIf { phone.reviewState.value == null } }
        // The repair is finished, so no active repair job is left for the owner.
        assertEquals(null, e2e.repairJobs.findActive(owner))
        val after = runBlocking { phone.fileRepository.api.getContactClipboardOwnKeySet() }.body()!!
        // The relay now publishes a key set different from the one read before the repair.
        assertTrue(after.keySetId != published.keySetId)
    }
}
