/*
 * Runs the messaging service's two callbacks end to end under Robolectric. An incoming-file data
 * message goes through onMessageReceived, and the test checks the notification it posts and the
 * work it queues. A new token goes through onNewToken, and the test waits for the test relay to
 * record it. The service comes from Robolectric, and its store, notifier or registrar fields are
 * assigned before the callback runs, so the callback uses the test's own collaborators.
 */
package app.transfer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.RelayTestAccounts
import com.google.firebase.messaging.RemoteMessage
import com.pritabex.app.service.PritaBexMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun incomingFilePushPostsGenericNotificationAndQueuesSyncAndVerifiedWork() {
        AndroidKeyStoreStandIn.install()
        val context: Context = ApplicationProvider.getApplicationContext()
        // A freshly initialized WorkManager with the default configuration lets the queries at the
        // end count only the work this one message queues.
        initializeFreshWorkManager(context, Configuration.Builder().build())
        val store = EncryptedSessionStore(context)
        // The saved session supplies the identity that the notifier and the service read from the
        // store.
        store.saveSession("http://localhost:8080", "dev1", "Pixel", "user-1", "a", "r", "f1", null, true)
        val service = Robolectric.buildService(PritaBexMessagingService::class.java).get()
        service.tokenStore = store
        service.notificationCenter = TransferNotifier(context, store)

        // The data carries the file name as its title, yet the posted title asserted below is the
        // generic "New file", so the message's own title is not shown as it stands.
        service.onMessageReceived(RemoteMessage.Builder("relay").setData(mapOf("event_type" to "incoming_file", "event_id" to "f7", "title" to "secret.pdf")).build())

        // single() fails the test unless exactly one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("new_files", notification.channelId)
        assertEquals("New file", notification.extras.getString(Notification.EXTRA_TITLE))
        val work = WorkManager.getInstance(context)
        // This one message must leave exactly one job under the unique sync name and exactly one
        // job tagged with the worker class's name.
        assertEquals(1, work.getWorkInfosForUniqueWork("pritabex_sync_immediate").get().size)
        assertEquals(1, work.getWorkInfosByTag(com.pritabex.app.service.VerifiedPushWorker::class.java.name).get().size)
    }

    @Test
    fun newTokenIsRegisteredForThisDeviceOnTheRelay() {
        val accounts = RelayTestAccounts()
        try {
            val store = accounts.phone(deviceId = "phone")
            val service = Robolectric.buildService(PritaBexMessagingService::class.java).get()
            service.pushTokenRegistrar = PushTokenRegistrar(accounts.appApi(store), store)

            service.onNewToken("fcm-token-2")
            // The registration runs off the callback thread.
            repeat(200) { if (accounts.server.devices.getValue("phone").pushToken == null) Thread.sleep(25) }
            assertEquals("fcm-token-2", accounts.server.devices.getValue("phone").pushToken)
        } finally {
            // The finally block stops the relay's server even when the assertion fails.
            accounts.server.stop()
        }
    }
}
