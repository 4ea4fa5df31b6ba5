/*
 * Covers two activities that move clip text between a user's devices. In the first test, the
 * laptop sends an encrypted clip and a push for it reaches PritaBexMessagingService. The enqueued
 * VerifiedPushWorker then posts a notification whose Copy action opens NotificationCopyActivity,
 * which puts the text on the clipboard and acknowledges delivery. Intents for a stale owner and
 * for a missing clip are then checked by their toasts. In the second test, the launcher shortcut
 * opens PasteToPritaBexActivity, which sends the clipboard to the recipient stored in preferences.
 * The relay is stopped after each test.
 */
package com.pritabex.app.service

import app.transfer.initializeFreshWorkManager
import app.join.awaitMain
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.transfer.IncomingTransferResolver
import com.google.firebase.messaging.RemoteMessage
import com.pritabex.app.data.db.AppDatabase
import app.transfer.TransferNotifier
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.RelayTestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.pritabex.app.R

@RunWith(RobolectricTestRunner::class)
class NotificationCopyActivityTest {
    private val accounts = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun stop() = accounts.server.stop()

    @Test
    fun copyButtonOfAPushedClipPutsTheClipOnTheClipboardAndAcknowledgesIt() = runBlocking {
        val phone = accounts.phone(deviceId = "phone")
        val laptopStorage = accounts.secondStorage()
        val laptop = accounts.phone(deviceId = "laptop", context = laptopStorage)
        val laptopApi = accounts.appApi(laptop)
        // The laptop's own repository, with a DeviceKeyStore on its separate storage, so the clip
        // is encrypted as the other device would encrypt it.
        val fromLaptop = ClipboardRepository(laptopApi, laptop, ClipboardCryptoRepository(laptopApi, laptop, DeviceKeyStore(laptopStorage)))
        // Sent as a rich clip (its event id carries the rich marker): the notification copies its plain text.
        val eventId = fromLaptop.sendEncrypted("text/plain", "meeting at 3".toByteArray(), listOf("phone"), "c1~tb-rich-v1", null) as Long
        val api = accounts.appApi(phone)
        val clips = ClipboardRepository(api, phone, ClipboardCryptoRepository(api, phone, DeviceKeyStore(context)))

        // The push for the clip reaches the service; its verified follow-up work shows the clip
        // notification, whose Copy button starts the activity.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val notifier = TransferNotifier(context, phone)
        // The resolver shares the phone's session, clip repository and the in-memory database the
        // worker reads through.
        val resolver = IncomingTransferResolver(phone, clips, accounts.files(phone, context, db), db.cachedFileDao())
        val factory = object : WorkerFactory() {
            override fun createWorker(c: Context, name: String, params: WorkerParameters) = VerifiedPushWorker(c, params, phone, resolver, notifier)
        }
        initializeFreshWorkManager(context, Configuration.Builder().setWorkerFactory(factory).build())
        val service = Robolectric.buildService(PritaBexMessagingService::class.java).get()
        // tokenStore and notificationCenter are set by hand, so the push is handled with the
        // test's phone session and notifier.
        service.tokenStore = phone
        service.notificationCenter = notifier
        // The data holds only a type and an event id; the clip body is not in the push.
        service.onMessageReceived(RemoteMessage.Builder("relay").setData(mapOf("event_type" to "incoming_clip", "event_id" to eventId.toString())).build())
        // The service enqueues the follow-up tagged with the worker's class name, and exactly one
        // such item must exist.
        val verified = WorkManager.getInstance(context).getWorkInfosByTag(VerifiedPushWorker::class.java.name).get().single()
        assertEquals(ListenableWorker.Result.success(), runEnqueued(context, verified.id, factory))
        db.close()
        // Actions are gathered from every posted notification, and the first one titled Copy is
        // taken.
        val copy = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.flatMap { it.actions?.toList().orEmpty() }.first { it.title == "Copy" }
        val controller = Robolectric.buildActivity(NotificationCopyActivity::class.java, shadowOf(copy.actionIntent).savedIntent)
        // The activity is driven through setup and given window focus before its work is awaited.
        controller.setup().windowFocusChanged(true)
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper so posted work
        // runs, until the activity finishes.
        repeat(200) { if (!controller.get().isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }

        assertEquals("meeting at 3", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // Seen from the sender, the phone's delivery is Delivered, so the copy also acknowledged
        // the clip.
        assertEquals(DeliveryStatus.Delivered, fromLaptop.awaitDeliveries(eventId, listOf("phone"), 2, 10).status)
        // The plain-text fallback toast matches the rich clip being copied as plain text.
        assertEquals(context.getString(R.string.clipboard_plain_fallback_copied), ShadowToast.getTextOfLatestToast())

        // The same button for an owner no longer signed in (another epoch) closes without a failure toast.
        val stale = Intent(shadowOf(copy.actionIntent).savedIntent).putExtra("action_owner_epoch", phone.currentIdentity()!!.epoch + 1)
        // Counting toasts before and after shows that none appeared for the stale intent.
        val toasts = ShadowToast.shownToastCount()
        val staleCopy = Robolectric.buildActivity(NotificationCopyActivity::class.java, stale)
        staleCopy.setup().windowFocusChanged(true)
        awaitMain { staleCopy.get().isFinishing }
        assertEquals(toasts, ShadowToast.shownToastCount())

        // A clip that is no longer in the owner's history fails the copy: the failure toast shows.
        val gone = Intent(shadowOf(copy.actionIntent).savedIntent).putExtra("event_id", eventId + 1000)
        val goneCopy = Robolectric.buildActivity(NotificationCopyActivity::class.java, gone)
        goneCopy.setup().windowFocusChanged(true)
        awaitMain { goneCopy.get().isFinishing }
        assertEquals(context.getString(R.string.notification_copy_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasteToPritaBexSendsTheClipboardToTheChosenDevice() = runBlocking {
        val phone = accounts.phone(deviceId = "phone")
        val laptopStorage = accounts.secondStorage()
        val laptop = accounts.phone(deviceId = "laptop", context = laptopStorage)
        val api = accounts.appApi(phone)
        // The recipient set is stored before the activity starts; the test picks no device on
        // screen.
        phone.prefs.edit().putStringSet("clipboard_recipient_device_ids", setOf("laptop")).commit()
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, "from the phone"))

        // Started from the launcher's "Paste to PritaBex" shortcut, which the launcher activity publishes.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!
        // Reads the launcher activity's android.app.shortcuts meta-data resource as an XML parser.
        val shortcuts = context.resources.getXml(context.packageManager.getActivityInfo(launcher, PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts"))
        // Steps the parser to the first intent element; the loop body does nothing but step.
        while (shortcuts.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT && shortcuts.name != "intent") Unit
        val android = "http://schemas.android.com/apk/res/android"
        // The Intent is built exactly from the shortcut's action, targetPackage and targetClass,
        // and the next line checks that it resolves to PasteToPritaBexActivity.
        val shortcut = Intent(shortcuts.getAttributeValue(android, "action"))
            .setClassName(shortcuts.getAttributeValue(android, "targetPackage"), shortcuts.getAttributeValue(android, "targetClass"))
        assertEquals(PasteToPritaBexActivity::class.java.name, context.packageManager.resolveActivity(shortcut, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(PasteToPritaBexActivity::class.java, shortcut)
        // Dependencies are set on the instance before setup() runs its lifecycle, so it starts
        // with the test's session and repository.
        controller.get().apply { tokenStore = phone; clipboardRepository = ClipboardRepository(api, phone, ClipboardCryptoRepository(api, phone, DeviceKeyStore(context))) }
        controller.setup().windowFocusChanged(true)
        // Up to 400 polls, about 10 s, for the send to finish the activity.
        repeat(400) { if (!controller.get().isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }

        val laptopApi = accounts.appApi(laptop)
        val atLaptop = ClipboardRepository(laptopApi, laptop, ClipboardCryptoRepository(laptopApi, laptop, DeviceKeyStore(laptopStorage)))
        // Read as the laptop with its own keys, the latest clip must be the text left on the
        // phone's clipboard.
        assertEquals("from the phone", atLaptop.fetchLatest(laptop.currentIdentity()!!, null)!!.event.text)
    }
}
