/*
 * Drives ShareReceiverActivity through Compose for shares from other apps: one text, two texts in
 * turn, a stored secure import under review, two files, and Cancel. openTargetChoice signs in a
 * phone and a second device on the test relay, wires the activity's repositories by hand, and
 * waits for the ChooseTarget state. sendToLaptop then taps the target and Send and expects
 * RESULT_OK. Results are read on the receiving side: latestClipAtLaptop fetches the newest clip as
 * that device, and the file test refreshes its inbox. The phone database and the relay are closed
 * after each test.
 */
package com.pritabex.app.service

import android.app.Activity
import app.transfer.forgetFileProviderRoots
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.AuthInterceptor
import app.transfer.ChooseTarget
import app.transfer.TransferNotifier
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.SecureShareImportStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareReceiverActivityTest {
    /**
     * An empty rule, because Robolectric launches the activity; the rule only finds and clicks its
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val accounts = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() {
        db.close()
        accounts.server.stop()
    }

    private val laptopStorage = accounts.secondStorage()
    /**
     * Assigned in openTargetChoice before prepare runs, so prepare callbacks and
     * latestClipAtLaptop can use these. Reading them earlier throws.
     */
    private lateinit var phone: EncryptedSessionStore
    private lateinit var laptop: EncryptedSessionStore
    private lateinit var phoneFiles: FileRepository

    @Test
    fun sharedTextGoesToTheChosenOwnDevice() = runBlocking {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared from a browser")
        sendToLaptop(intent, "laptop") { }
        assertEquals("shared from a browser", latestClipAtLaptop())
    }

    @Test
    fun aSecondSharedTextFollowsTheFirst() = runBlocking {
        for (text in listOf("first share", "second share")) {
            // Each pass calls openTargetChoice again, which reassigns phone and laptop before
            // sending.
            sendToLaptop(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "laptop") { }
        }
        // The laptop's latest clip must be the second share.
        assertEquals("second share", latestClipAtLaptop())
    }

    @Test
    fun reviewingAStoredSecureImportSendsItAndDeletesIt() = runBlocking {
        val intent = Intent("com.pritabex.app.action.REVIEW_SECURE_IMPORTS")
        // The draft is stored inside prepare, after sign-in and before the activity is built. Its
        // id is then added to the same Intent object the activity receives.
        sendToLaptop(intent, "laptop") { store ->
            val draft = store.storeImport({ "kept as a draft".byteInputStream() }, ClipboardItemType.Text, null)
            intent.putStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS", arrayListOf(draft.importId))
        }
        assertEquals("kept as a draft", latestClipAtLaptop())
        // After the send the store lists no imports, so the reviewed draft was deleted.
        assertEquals(emptyList<Any>(), SecureShareImportStore(context, phone).listAllMetadata())
    }

    @Test
    fun twoSharedFilesArriveInTheChosenDevicesInbox() = runBlocking {
        val laptopId = UUID.randomUUID().toString() // a sealed transfer names its device by a UUID
        // Cached FileProvider roots are dropped before this test makes its URIs.
        forgetFileProviderRoots()
        val uris = listOf("notes.txt" to "first file", "plan.txt" to "second file").map { (name, text) ->
            val file = File(context.cacheDir, "downloads/$name").apply { parentFile!!.mkdirs(); writeText(text) }
            // Content URIs from the app's fileprovider authority, the form in which a share intent
            // carries files.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        val laptopDb = Room.inMemoryDatabaseBuilder(laptopStorage, AppDatabase::class.java).allowMainThreadQueries().build()
        // Lazy because laptop is only assigned inside openTargetChoice. The first use is in
        // prepare, after that assignment.
        val laptopFiles by lazy { accounts.files(laptop, laptopStorage, laptopDb) }
        // Linking runs in prepare, once both devices are signed in and before the activity lists
        // targets.
        sendToLaptop(intent, laptopId) { runBlocking { accounts.linkDevices(phoneFiles, phone, context, laptopFiles, laptop, laptopStorage) } }

        val session = laptop.currentAuthSession()
        laptopFiles.refreshInbox(manual = false, session = session)
        // Both names must be downloadable in the laptop's inbox after a refresh.
        assertEquals(setOf("notes.txt", "plan.txt"), laptopFiles.loadPendingDownloads(session).downloadable.map { it.originalFileName }.toSet())
        laptopDb.close()
    }

    @Test
    fun cancelOnTheTargetChoiceClosesWithoutSending() = runBlocking {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "not sent")
        val activity = openTargetChoice(intent, "laptop") { }
        compose.onNodeWithText("Cancel").performClick()
        // Checked at once, without polling, so the finish must happen within the click.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /** Starts the share target with [intent] on the phone, taps the laptop and Send on its screen, and waits for the activity to finish. */
    private fun sendToLaptop(intent: Intent, laptopId: String, prepare: (SecureShareImportStore) -> Unit) {
        val activity = openTargetChoice(intent, laptopId, prepare)
        // The cast expects uiState to be ChooseTarget already. The row is found by device id and
        // clicked by its name, or by the id when the row has no name.
        val laptopRow = (activity.uiState as ChooseTarget).targets.single { it.deviceId == laptopId }
        compose.onNodeWithText(laptopRow.deviceName ?: laptopId).performClick()
        compose.onNodeWithText("Send").performClick()
        // Up to 400 polls, about 10 s, idling the main looper until the send finishes the
        // activity.
        repeat(400) { if (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** Starts the share target with [intent] on the phone and waits until it offers the user's other devices. */
    private fun openTargetChoice(intent: Intent, laptopId: String, prepare: (SecureShareImportStore) -> Unit): ShareReceiverActivity {
        phone = accounts.phone(deviceId = "phone")
        laptop = accounts.phone(deviceId = laptopId, context = laptopStorage)
        val api = accounts.appApi(phone)
        val crypto = ClipboardCryptoRepository(api, phone, DeviceKeyStore(context))
        // Passed to DeviceRepository below. Of the two lambdas, the first throws if it is ever
        // called and the second supplies the crypto repository.
        val factory = IssuerBoundApiFactory(phone, AuthInterceptor(phone))
        phoneFiles = accounts.files(phone, context, db)
        // Runs before the activity is built, so whatever it stores or adds to the intent is in
        // place when the activity starts.
        prepare(SecureShareImportStore(context, phone))

        val controller = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent)
        controller.get().apply {
            tokenStore = phone
            clipboardRepository = ClipboardRepository(api, phone, crypto)
            deviceRepository = DeviceRepository(api, db.cachedDeviceDao(), db.outboxDao(), TransferNotifier(context, phone), phone,
                factory, { error("not used") }, { crypto })
            fileRepository = phoneFiles
            // A separate store instance on the same context and session, which must see the
            // imports prepare stored.
            secureShareImportStore = SecureShareImportStore(context, phone)
        }
        val activity = controller.setup().get()
        // Waits up to about 10 s for the target list and returns after the polls either way.
        repeat(400) { if (activity.uiState !is ChooseTarget) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        return activity
    }

    private suspend fun latestClipAtLaptop(): String? {
        val laptopApi = accounts.appApi(laptop)
        val atLaptop = ClipboardRepository(laptopApi, laptop, ClipboardCryptoRepository(laptopApi, laptop, DeviceKeyStore(laptopStorage)))
        // The !! makes a missing clip fail the test.
        return atLaptop.fetchLatest(laptop.currentIdentity()!!, null)!!.event.text
    }
}
