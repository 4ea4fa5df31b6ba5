/*
 * Runs the app's immediate sync through runImmediateSync and checks what it leaves behind. With a
 * file waiting on the relay, it posts a new-file notification, records a successful background
 * delivery and enqueues the unique auto-download work. For a newly signed-in user, it publishes
 * what a new contact needs to send that user a clip. With the relay stopped, it returns retry and
 * records a failed delivery along with its time. The relay is stopped after every test.
 */
package com.pritabex.app.service

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.pritabex.app.PritaBexApp
import androidx.room.Room
import app.auth.DeviceKeyStore
import app.clipboard.codec.ClipboardCodec
import app.trust.ApplyJournalStore
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.ContactClipboardKeyRepository
import com.pritabex.app.data.repository.ContactClipboardRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.ServiceSuccess
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The immediate sync as WorkManager runs it, through the app's worker factory. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val accounts = RelayTestAccounts()
    private val app = ApplicationProvider.getApplicationContext<PritaBexApp>()

    @After
    fun stop() = accounts.server.stop()

    @Test
    fun fileWaitingOnTheRelayIsAnnouncedDeliveryRecordedAndAutoDownloadScheduled() = runBlocking {
        val phone = accounts.phone()
        // Auto-download is switched on before the sync; the last assertion expects its unique
        // work.
        phone.prefs.edit().putBoolean("auto_download_incoming_files", true).apply()
        // The tablet sends a file to the phone while the app is not running.
        val tablet = accounts.apiFor(accounts.signIn("ana@example.org", "tablet").accessToken)
        val bytes = "report".toByteArray()
        // SHA-256 of the bytes as lowercase hex, two digits per byte, so a byte 0x0a becomes 0a.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Start, then one chunk at index 0 holding all six bytes, then complete. Each call takes
        // the phone's session as its last argument.
        val upload = tablet.startFileUpload("op-1", "report.txt", bytes.size.toLong(), hash, "phone", "", ByteArray(0).toRequestBody(), phone.currentAuthSession()).body()!!
        tablet.uploadFileChunk(upload.sessionId, 0, bytes.toRequestBody(), phone.currentAuthSession())
        tablet.completeFileUpload(upload.sessionId, phone.currentAuthSession())

        // The sync runs only after the upload is complete.
        assertEquals(ListenableWorker.Result.success(), runImmediateSync(app))
        // getNotification returns the notification posted under id 2001.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(2001)
        assertEquals("A file was sent to you", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("new_files", notice.channelId)
        assertTrue(phone.prefs.getBoolean("last_background_delivery_succeeded", false))
        // Exactly one item exists under the unique name pritabex_auto_download.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pritabex_auto_download").get().size)
    }

    @Test
    fun newUsersContactKeySetIsPublishedSoANewContactCanSendItAClip() = runBlocking {
        val bo = accounts.phone("bo@example.org", "bo-phone")
        // The first user's sync runs before the second user exists, so whatever it publishes is in
        // place when the offer is made.
        assertEquals(ListenableWorker.Result.success(), runImmediateSync(app))

        // Ana, also new, on her own phone: she adds Bo by his invite and sends him a clip.
        val anaStorage = accounts.secondStorage()
        // The second user works on separate storage with their own in-memory database for trust
        // and journal state.
        val anaDb = Room.inMemoryDatabaseBuilder(anaStorage, AppDatabase::class.java).allowMainThreadQueries().build()
        val anaStore = accounts.phone(context = anaStorage)
        val ana = ContactClipboardRepository(accounts.appApi(anaStore), anaStore,
            ContactClipboardKeyRepository(accounts.appApi(anaStore), anaStore, ContactClipboardKeyStore(anaStorage, anaStore), ContactTrustRepository(anaDb, anaStorage)),
            ApplyJournalStore(anaDb, anaStorage))
        // An invite from the first user, resolved by the second. resolveSecurity for the first
        // user's id runs before the offer is created.
        val invite = accounts.appContactsApi(bo).createContactInvite(emptyMap()).body()!!
        ContactsRepository(accounts.appContactsApi(anaStore), anaDb.contactsDao(), anaStore, DeviceKeyStore(anaStorage)).resolveInvite(invite.joinUrl)
        ana.resolveSecurity(bo.userId!!)
        val sent = ana.createContactClipboardOffer(anaStore.currentIdentity()!!, bo.userId!!, ClipboardCodec.createBundle("hi Bo", null))

        // sent.toString() is the failure message, so a non-success result shows its content.
        assertTrue(sent.toString(), sent is ServiceSuccess<*>)
        anaDb.close()
    }

    @Test
    fun relayDownRecordsAFailedDeliveryAndRetries() {
        val phone = accounts.phone()
        // Stopped before the sync, so the sync cannot reach the relay.
        accounts.server.stop()

        // Result.retry rather than failure, so WorkManager would run the work again.
        assertEquals(ListenableWorker.Result.retry(), runImmediateSync(app))
        assertFalse(phone.prefs.getBoolean("last_background_delivery_succeeded", true))
        // A timestamp above 0 shows the failed attempt still recorded when it happened.
        assertTrue(phone.prefs.getLong("last_background_delivery_at", 0L) > 0L)
    }
}
