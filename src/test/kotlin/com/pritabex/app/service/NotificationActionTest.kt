/*
 * Checks the Save action of a new-file notification end to end. A tablet account sends a file to
 * the phone over the test relay, and the phone refreshes its inbox. The notification's Save intent
 * then goes through NotificationActionReceiver, and the worker it enqueues downloads the file.
 * WorkManager is reinitialised with a factory that builds NotificationActionWorker from the test's
 * own repository, notifier and session store, and runEnqueued runs the queued item directly.
 * File-provider roots are forgotten before each test; the phone database and relay are closed
 * after it.
 */
package com.pritabex.app.service

import app.transfer.initializeFreshWorkManager
import app.transfer.forgetFileProviderRoots
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.transfer.PushNotificationSpec
import app.transfer.TransferNotifier
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.RelayTestAccounts
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionTest {
    private val accounts = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The phone's in-memory database, shared by its file repository and the final lookup.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @Before
    fun forgetCachedFileProviderRoots() = forgetFileProviderRoots()

    @After
    fun stop() {
        db.close()
        accounts.server.stop()
    }

    @Test
    fun saveButtonOfAFileNotificationDownloadsTheFileThroughTheWorker() = runBlocking {
        val phoneId = UUID.randomUUID().toString() // a sealed transfer names its device by a UUID
        val phone = accounts.phone(deviceId = phoneId)
        val tabletStorage = accounts.secondStorage()
        val tablet = accounts.phone(deviceId = "tablet", context = tabletStorage)
        // The tablet gets its own in-memory database on its second storage context, so its file
        // records stay apart from the phone's.
        val tabletDb = Room.inMemoryDatabaseBuilder(tabletStorage, AppDatabase::class.java).allowMainThreadQueries().build()
        val tabletFiles = accounts.files(tablet, tabletStorage, tabletDb)
        val files = accounts.files(phone, context, db)
        // Pairs the two devices before the tablet sends.
        accounts.linkDevices(tabletFiles, tablet, tabletStorage, files, phone, context)
        // The returned fileRecordId later keys the notification, the unique work name and the
        // phone's cached record.
        val sent = tabletFiles.importAndEnqueue("report".byteInputStream(), phoneId, "report.txt", null, "Pixel", false, tablet.currentIdentity()!!) {}.getOrThrow()
        // Closed once the upload is done; only the phone side is used after this.
        tabletDb.close()
        // Brings the tablet's file into the phone's records, from which the worker downloads it
        // later.
        files.refreshInbox(manual = false, session = phone.currentAuthSession())
        val notifier = TransferNotifier(context, phone)
        // WorkManager builds the worker through a factory, as the app's worker factory does.
        val factory = object : WorkerFactory() {
            override fun createWorker(c: Context, name: String, params: WorkerParameters): ListenableWorker =
                NotificationActionWorker(c, params, files, notifier, phone)
        }
        initializeFreshWorkManager(context, Configuration.Builder().setWorkerFactory(factory).build())

        // The push posted the "New file" notification; its Save button starts the worker.
        notifier.showOwnerNotification(phone.currentIdentity()!!, PushNotificationSpec("incoming_file", sent.fileRecordId, "report.txt", "from tablet", false, true, "files", "new_files"))
        // Takes the action titled Save from the only notification posted.
        val save = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single().actions.first { it.title == "Save" }
        // tokenStore is set by hand, and the receiver gets the PendingIntent's saved Intent, the
        // one the system would deliver.
        NotificationActionReceiver().apply { tokenStore = phone }.onReceive(context, shadowOf(save.actionIntent).savedIntent)

        // The receiver enqueues unique work named after the file record id. runEnqueued runs that
        // item at once with the same factory, and it must succeed.
        assertEquals(ListenableWorker.Result.success(), runEnqueued(context, WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_action_${sent.fileRecordId}").get().single().id, factory))
        // Looked up by record id and by the owner derived from the phone's session. Its localPath
        // must hold the tablet's bytes.
        val stored = db.cachedFileDao().getById(sent.fileRecordId, FileEntry2.ownerOf(phone.currentAuthSession())!!)!!
        assertEquals("report", File(stored.localPath!!).readText())
        // The "New file" notification gave way to the one confirming the saved file.
        val left = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("File ready", left.extras.getString(Notification.EXTRA_TITLE))
    }
}
