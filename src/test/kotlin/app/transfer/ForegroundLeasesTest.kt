/*
 * Follows one upload lease through SyncForegroundService. Acquiring it starts the service, and the
 * test builds the service from that started intent and checks its foreground notification. A
 * release with progress and a full release each start the service again, and the test delivers
 * each intent with a new start id. Progress is read from notification 1001 and the final state
 * from SyncForegroundService.leases.
 */
package app.transfer

import android.app.Application
import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import com.pritabex.app.service.SyncForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ForegroundLeasesTest {
    @Test
    fun uploadLeaseRunsTheServiceInTheForegroundWithProgressUntilReleased() {
        AndroidKeyStoreStandIn.install()
        val app: Application = ApplicationProvider.getApplicationContext()
        val store = EncryptedSessionStore(app)
        // A saved session is needed because acquireLease is passed currentAuthSession().
        store.saveSession("http://localhost:8080", "dev1", "Pixel", "user-1", "a", "r", "f1", null, true)
        TransferNotifier(app, store) // creates the channels

        val lease = ForegroundLeases.acquireLease(app, store, store.currentAuthSession(), "report.pdf")
        // nextStartedService is the intent that acquireLease started; buildService wraps it
        // without running the service yet.
        val controller = Robolectric.buildService(SyncForegroundService::class.java, shadowOf(app).nextStartedService)
        // tokenStore is set on the instance before create(), so the service sees this test's store
        // from its first callback.
        controller.get().tokenStore = store
        val service = controller.create().startCommand(0, 1).get()
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("transfers", foreground.channelId)
        assertEquals("Uploading file", foreground.extras.getString(Notification.EXTRA_TITLE))

        // Releasing with 40 reports progress, and the next start command delivers that intent to
        // the service.
        ForegroundLeases.releaseLeaseFrom(app, store, lease, 40)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Reads notification 1001 from the shadow NotificationManager; its progress extra must be
        // 40.
        val progress = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)!!).getNotification(1001)
        assertEquals(40, progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS))

        ForegroundLeases.releaseLease(app, lease)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        // After the full release no lease is current and the service has left the foreground.
        assertNull(SyncForegroundService.leases.current)
        assertEquals(true, shadowOf(service).isForegroundStopped)
    }
}
