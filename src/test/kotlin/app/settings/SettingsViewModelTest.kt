package app.settings

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.transfer.BackgroundDeliveryState
import app.transfer.PushTokenRegistrar
import app.transfer.TransferNotifier
import app.transfer.WorkScheduler
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.ClipboardRepository2
import com.pritabex.app.data.repository.ContactClipboardKeyRepository
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.ManualTransferE2eRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.SecureShareImportStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also {
        runCatching { WorkManager.initialize(it, Configuration.Builder().build()) }
    }
    private val accounts = RelayTestAccounts()
    private val store: EncryptedSessionStore = accounts.phone()
    private val api = accounts.appApi(store)
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val vm = settingsViewModel()

    private fun settingsViewModel(): SettingsViewModel {
        val entry = FileEntry2(database.outboxDao(), store, context)
        val keys = ContactClipboardKeyStore(context, store)
        val trust = ContactTrustRepository(database, context)
        val manual = ManualTransferE2eRepository(api, store, DeviceKeyStore(context), ContactClipboardKeyRepository(api, store, keys, trust), keys, trust, context)
        val files = FileRepository(api, manual, database.cachedFileDao(), database.cachedDeviceDao(), database.outboxDao(), store, entry,
            ClipboardRepository2(store, entry), TransferNotifier(context, store), context)
        return SettingsViewModel(
            context, store, database, files, api, PushTokenRegistrar(api, store), entry,
            SecureShareImportStore(context, store), OwnDeviceSignOutRevocation(store),
        )
    }

    @After
    fun stop() {
        database.close()
        accounts.server.stop()
        // WorkManager keeps its instance in statics across test classes: leave none behind, so the
        // next class can initialize its own.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds (work launched in viewModelScope resumes there). */
    private fun settle(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun hiddenNotificationContentSwitchIsStoredAndReadBack() {
        vm.setHideNotificationContent(false)
        assertFalse(vm.stateView.value.hideNotificationContent)
        assertFalse(store.prefs.getBoolean("hide_notification_content", true))
        val reopened = settingsViewModel()
        assertFalse(reopened.stateView.value.hideNotificationContent)
    }

    @Test
    fun deviceNameChangeReachesTheServer() = runBlocking {
        vm.renameDevice("phone", "Work phone")
        assertEquals("Work phone", accounts.server.devices.getValue("phone").name)
        assertEquals("Work phone", vm.stateView.value.deviceName)
        assertEquals("Work phone", store.getDeviceName())
        assertNull(vm.stateView.value.deviceNameError)
    }

    @Test
    fun billingOnTheUnpaidStandInShowsUnavailableAndOpensNothing() {
        settle { !vm.stateView.value.planLoading }
        assertEquals("free", vm.stateView.value.plan)
        vm.openBilling()
        settle { vm.stateView.value.billingError != null }
        assertNull(vm.stateView.value.billingUrl)
        assertEquals("Billing is temporarily unavailable. Try again.", vm.stateView.value.billingError)
        assertFalse(vm.stateView.value.billingLoading)
        assertTrue(store.hasSession)
    }

    @Test
    fun backgroundDeliveryReadsActiveOnceThePeriodicSyncIsScheduled() {
        WorkScheduler.schedulePeriodicSync(context)
        vm.startInitialLoad()
        settle { vm.stateView.value.backgroundDeliveryState == BackgroundDeliveryState.ACTIVE }
        assertEquals(BackgroundDeliveryState.ACTIVE, vm.stateView.value.backgroundDeliveryState)
    }

    @Test
    fun resetRemovesTheLocalSessionAndFilesButLeavesTheServerAlone() {
        File(context.filesDir, "outbox").apply { mkdirs() }.resolve("copy").writeText("x")
        vm.setResetSavedClipsAcknowledged(true) // no dialog open: ignored
        vm.state.value = vm.state.value.copy(showResetDialog = true)
        vm.resetLocalData(context)
        assertTrue(store.hasSession)
        vm.setResetSavedClipsAcknowledged(true)
        vm.resetLocalData(context)
        settle { !vm.stateView.value.resetLoading }
        assertFalse(store.hasSession)
        assertFalse(File(context.filesDir, "outbox").exists())
        assertFalse(vm.stateView.value.showResetDialog)
        assertFalse(accounts.server.devices.getValue("phone").revoked)
    }
}
