/*
 * Drives the transfer notifier against Robolectric's NotificationManager shadow. The tests cover a
 * failed-send notification with a Retry action and a generic public version. They cover clipboard
 * and file notifications whose text depends on the hide_notification_content preference, and the
 * rule that an unverified push never replaces a verified one. They also cover owner extras that
 * ShareOwnerParser reads back. setUp saves a fresh session before each test, so currentIdentity()
 * is non-null in every test that calls it.
 */
package app.transfer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class TransferNotifierTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private lateinit var store: EncryptedSessionStore
    private lateinit var notifier: TransferNotifier

    @Before
    fun setUp() {
        // The keystore is installed before the session store is constructed on the next line.
        AndroidKeyStoreStandIn.install()
        store = EncryptedSessionStore(context)
        store.saveSession("http://localhost:8080", "dev1", "Pixel", "user-1", "a", "r", "f1", null, true)
        notifier = TransferNotifier(context, store)
    }

    /**
     * Every notification the shadow recorded as posted; tests use single() on it to demand exactly
     * one.
     */
    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    @Test
    fun failedSendPostsProblemNotificationWithRetryOnItsChannel() {
        notifier.notifySendFailed("t1")

        val notification = posted().single()
        assertEquals("transfer_problems", notification.channelId)
        assertEquals("Transfer problems", manager.getNotificationChannel("transfer_problems").name)
        assertEquals("Sending failed", notification.extras.getString(Notification.EXTRA_TITLE))
        // Retry is the last action on the notification.
        assertEquals("Retry", notification.actions.last().title)
        // The public version, shown where content is redacted, carries only a generic title, not
        // the failure itself.
        assertEquals("A transfer needs attention", notification.publicVersion.extras.getString(Notification.EXTRA_TITLE))

        // Cancelling with the same transfer id leaves no active notification.
        notifier.cancelTransferNotification("t1")
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun verifiedClipNotificationHidesContentUnlessSwitchedOff() {
        val owner = store.currentIdentity()!!
        // The hide preference has not been set yet, so the title and text are generic and the clip
        // text "hello" appears in neither; the Open and Copy actions are still offered.
        notifier.showOwnerNotification(owner, PushNotificationSpec("incoming_clip", "42", "From laptop", "hello", true, false, "clipboard", "clipboard"))
        val hidden = posted().single()
        assertEquals("clipboard", hidden.channelId)
        assertEquals("New clipboard item", hidden.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open PritaBex to view it.", hidden.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Open", "Copy"), hidden.actions.map { it.title.toString() })

        // commit() writes synchronously, so the next call already sees content shown.
        store.prefs.edit().putBoolean("hide_notification_content", false).commit()
        notifier.showOwnerNotification(owner, PushNotificationSpec("incoming_clip", "43", "From laptop", "hello", true, false, "clipboard", "clipboard"))
        // Event ids 42 and 43 give two separate notifications: the earlier hidden one stays, and
        // the new one shows its real title.
        assertEquals(listOf("New clipboard item", "From laptop"), posted().map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun unverifiedPushShowsOnlyGenericTextAndNeverReplacesTheVerifiedOne() {
        val owner = store.currentIdentity()!!
        val file = PushNotificationSpec("incoming_file", "f7", "secret.pdf", "from laptop", false, true, "files", "new_files")
        // invoke() runs the task on the test thread, so its notification is posted before the next
        // line reads it.
        PushNotificationTask(notifier, owner, file, 0).invoke()
        val generic = posted().single()
        assertEquals("New file", generic.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open PritaBex to view it.", generic.extras.getString(Notification.EXTRA_TEXT))

        store.prefs.edit().putBoolean("hide_notification_content", false).commit()
        // The order matters: the spec is first shown directly, which replaces the generic one, and
        // then the task runs again for the same event.
        notifier.showOwnerNotification(owner, file)
        PushNotificationTask(notifier, owner, file, 0).invoke()
        // Only one notification remains, and it keeps the real title and the Open and Save
        // actions, so the second task run changed nothing.
        val verified = posted().single()
        assertEquals("secret.pdf", verified.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Open", "Save"), verified.actions.map { it.title.toString() })
    }

    @Test
    fun notificationActionOwnerIsReadBackFromTheExtrasTheNotifierWrites() {
        val owner = store.currentIdentity()!!
        // putOwnerExtras returns the Intent it filled, and parsing it yields an equal owner; with
        // action_owner_epoch removed, parsing yields null.
        assertEquals(owner, ShareOwnerParser.parseOwner(notifier.putOwnerExtras(Intent(), owner)))
        assertNull(ShareOwnerParser.parseOwner(notifier.putOwnerExtras(Intent(), owner).apply { removeExtra("action_owner_epoch") }))
    }
}
