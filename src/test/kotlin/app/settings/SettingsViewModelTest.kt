/*
 * Tests SettingsViewModel's actions one by one against the relay of RelayTestAccounts, a "phone"
 * session store, an in-memory Room database and a freshly initialised WorkManager. Actions run
 * through the view model's methods or through SettingsClickAction, ReceiverCallbackAdapter and
 * MultiActionRunner with numeric arguments. Results are read from stateView, the store's prefs,
 * the relay's users and devices, files on disk and WorkManager's unique work. Work launched in
 * viewModelScope resumes on the main looper, so settle idles that looper until a condition holds.
 * After each test the static dispatcher in StartupTask is cleared, the database closed and the
 * relay stopped.
 */
package app.settings

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.auth.EncryptedSessionStore
import app.clipboard.codec.ClipboardExecutors
import app.startup.StartupTask
import app.transfer.ShareQueueDispatcher
import app.transfer.initializeFreshWorkManager
import app.transfer.BackgroundDeliveryState
import app.transfer.PushTokenRegistrar
import app.transfer.WorkScheduler
import app.ui.files.MultiActionRunner
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.ReceiverCallbackAdapter
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.SecureShareImportStore
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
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

/** A settings view model on the given account, database and stand-in, joined as the app joins it. */
internal fun newSettingsViewModel(accounts: RelayTestAccounts, context: Context, store: EncryptedSessionStore, database: AppDatabase): SettingsViewModel {
    // One files object from accounts.files supplies both files.api and files.store, so the view
    // model and PushTokenRegistrar share its API client.
    val files = accounts.files(store, context, database)
    return SettingsViewModel(
        context, store, database, files, files.api, PushTokenRegistrar(files.api, store), files.store,
        SecureShareImportStore(context, store), OwnDeviceSignOutRevocation(store),
    )
}

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    /**
     * WorkManager is reinitialised before any other field, so vm is built against this test's
     * instance.
     */
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { initializeFreshWorkManager(it) }
    private val accounts = RelayTestAccounts()
    private val store: EncryptedSessionStore = accounts.phone()
    private val api = accounts.appApi(store)
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Built after the database it is handed; JUnit makes a new instance, and so a new view model,
     * for each test.
     */
    private val vm = settingsViewModel()

    private fun settingsViewModel() = newSettingsViewModel(accounts, context, store, database)

    @After
    fun stop() {
        // The share-queue dispatcher is a static that outlives the test (the mobile-data switch makes one).
        StartupTask::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }.set(null, null)
        database.close()
        accounts.server.stop()
    }

    /** Runs the main looper until [done] holds (work launched in viewModelScope resumes there). */
    private fun settle(done: () -> Boolean) {
        // Up to 250 rounds with a 20 ms sleep each, about five seconds, then it returns quietly
        // and the caller's assertions report the failure.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun hiddenNotificationContentSwitchIsStoredAndReadBack() {
        // The callback from create(vm, 22) is called with false. The state, the pref read with
        // default true, and a second view model built on the same store must all show false.
        ReceiverCallbackAdapter.create(vm, 22)(false)
        assertFalse(vm.stateView.value.hideNotificationContent)
        assertFalse(store.prefs.getBoolean("hide_notification_content", true))
        // A new view model must read the value back from the store, not from the first one's
        // memory.
        val reopened = settingsViewModel()
        assertFalse(reopened.stateView.value.hideNotificationContent)
    }

    @Test
    fun deviceNameChangeWithoutTheServerKeepsTheNameAndSaysSo() {
        val before = store.getDeviceName()
        // Stopping the relay before the save makes its network call fail.
        accounts.server.stop()
        vm.updateDeviceNameDraft("Work phone")
        vm.saveDeviceName()
        settle { !vm.stateView.value.deviceNameLoading }
        assertEquals("Couldn't reach PritaBex. Check your connection and retry.", vm.stateView.value.deviceNameError)
        // When the relay cannot be reached, the local name stays as it was.
        assertEquals(before, store.getDeviceName())
    }

    @Test
    fun billingOnTheUnpaidStandInShowsUnavailableAndOpensNothing() {
        // The initial plan load must finish first, so the plan reads "free" before billing is
        // tried.
        settle { !vm.stateView.value.planLoading }
        assertEquals("free", vm.stateView.value.plan)
        // MultiActionRunner gets a mutableStateOf holding a snapshot of the current state and is
        // invoked once.
        MultiActionRunner(7, vm, mutableStateOf(vm.stateView.value))()
        settle { vm.stateView.value.billingError != null }
        // No URL is set and the error is shown; the session is kept and the loading flag is
        // cleared.
        assertNull(vm.stateView.value.billingUrl)
        assertEquals("Billing is temporarily unavailable. Try again.", vm.stateView.value.billingError)
        assertFalse(vm.stateView.value.billingLoading)
        assertTrue(store.hasSession)
    }

    @Test
    fun logoutUnregistersThePushTokenRevokesTheDeviceAndClearsTheSession() {
        // A token is put on the relay's device record first, so finding it null later proves
        // logout unregistered it.
        accounts.server.devices.getValue("phone").pushToken = "fcm-1"
        SettingsClickAction(vm, 13)()
        SettingsClickAction(vm, 17)() // saved clips not acknowledged: nothing starts
        assertTrue(store.hasSession)
        // Only after this acknowledgement does the same action start logout; the session is still
        // present until then.
        vm.acknowledgeLogoutSavedClips(true)
        SettingsClickAction(vm, 17)()
        // Waits for revocation, then checks the cleared token, the cleared session and that busy
        // is false again.
        settle { accounts.server.devices.getValue("phone").revoked }
        assertNull(accounts.server.devices.getValue("phone").pushToken)
        assertTrue(accounts.server.devices.getValue("phone").revoked)
        assertFalse(store.hasSession)
        assertFalse(vm.busyView.value)
    }

    @Test
    fun accountIsDeletedWithTheEmailedCodeAfterAWrongOne() {
        // Two actions, the saved-clips acknowledgement, the e-mail and a final action run in
        // order; after them the relay holds a delete code and deleteStep reaches CONFIRM.
        SettingsClickAction(vm, 16)()
        vm.setDeleteSavedClipsAcknowledged(true)
        SettingsClickAction(vm, 7)()
        // The address is entered with surrounding spaces, and the flow must still reach CONFIRM.
        vm.updateDeleteEmail(" ana@example.org ")
        SettingsClickAction(vm, 9)()
        settle { vm.stateView.value.deleteStep == DeleteStep.CONFIRM }
        // Reads the delete code the relay stored for its only user; single() fails unless there is
        // exactly one user.
        val code = accounts.server.users.values.single().deleteCode!!
        // Chooses a code that differs from the real one: "000000", or "111111" when the real code
        // is "000000".
        vm.updateDeleteCode(if (code == "000000") "111111" else "000000")
        vm.confirmDeleteAccount(context)
        settle { vm.stateView.value.deleteError != null }
        assertEquals("Invalid code. Please check your email and try again.", vm.stateView.value.deleteError)
        // A wrong code leaves the account and the session in place, and confirm can then be
        // retried.
        assertTrue(store.hasSession)
        vm.updateDeleteCode(code)
        vm.confirmDeleteAccount(context)
        settle { !vm.stateView.value.deleteLoading }
        // The correct code removes the only user at the relay and clears the local session.
        assertTrue(accounts.server.users.isEmpty())
        assertFalse(store.hasSession)
        assertFalse(vm.stateView.value.deleteLoading)
    }

    @Test
    fun clearCacheDeletesTheDownloadedCopiesAndShowsTheFreedSize() {
        // The owner scope comes from the current session, and the same scope keys the inserted
        // rows and the getById lookup.
        val owner = FileEntry2.ownerOf(store.currentAuthSession())!!
        // A real 5-byte file under filesDir/downloads, so clearing it should report "Freed 5
        // bytes".
        val copy = File(context.filesDir, "downloads/f1_a.txt").apply { parentFile!!.mkdirs(); writeText("12345") }
        runBlocking {
            database.cachedFileDao().upsert(
                CachedFile("f1", "a.txt", "a.txt", 5, null, 1, null, false, null, isDownloaded = true, localPath = copy.path, ownerScope = owner),
            )
        }
        SettingsClickAction(vm, 12)()
        settle { vm.stateView.value.cacheMessage != null }
        assertEquals("Freed 5 bytes", vm.stateView.value.cacheMessage)
        assertFalse(vm.stateView.value.cacheClearing)
        assertFalse(copy.exists())
        // The row is kept but marked as not downloaded.
        assertFalse(runBlocking { database.cachedFileDao().getById("f1", owner) }!!.isDownloaded)

        // A cached path that is a directory is refused, not deleted, and the clear reports failure.
        val folder = File(context.filesDir, "downloads/f2").apply { mkdirs() }
        runBlocking {
            database.cachedFileDao().upsert(
                CachedFile("f2", "b", "b", 0, null, 1, null, false, null, isDownloaded = true, localPath = folder.path, ownerScope = owner),
            )
        }
        SettingsClickAction(vm, 12)()
        // cacheMessage may still hold the first run's text, so the wait also requires
        // cacheClearing to be false before the second result is read.
        settle { vm.stateView.value.cacheMessage != null && !vm.stateView.value.cacheClearing }
        assertEquals("The cache could not be cleared.", vm.stateView.value.cacheMessage)
        assertTrue(folder.exists())
    }

    @Test
    fun diagnosticsGoToTheClipboardWithTheServerHostButNoSessionToken() {
        vm.copyDiagnostics()
        // Takes the first item of the primary clip as text.
        val report = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report.startsWith("PritaBex Android diagnostics"))
        assertEquals("PritaBex diagnostics", context.getSystemService(ClipboardManager::class.java)!!.primaryClipDescription!!.label)
        assertTrue(report.contains("Server host: " + java.net.URI(store.serverUrl!!).host))
        // The access token must not appear anywhere in the copied report.
        assertFalse(report.contains(store.currentAuthSession().accessToken!!))
        assertTrue(vm.stateView.value.diagnosticsCopied)
    }

    @Test
    fun autoDownloadSwitchSchedulesAndCancelsAndTheMobileDataSwitchChangesItsNetwork() {
        // A lambda, so each call queries WorkManager again; get() blocks on the returned future.
        val autoDownload = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_auto_download").get() }
        // Turns on the callbacks from create(vm, 26) and create(vm, 24). The assertions expect one
        // unique work requiring CONNECTED, then, after 26 is turned off, UNMETERED on the
        // unfinished entry, then every entry cancelled once 24 is off.
        ReceiverCallbackAdapter.create(vm, 26)(true)
        ReceiverCallbackAdapter.create(vm, 24)(true)
        assertEquals(NetworkType.CONNECTED, autoDownload().single().constraints.requiredNetworkType)
        ReceiverCallbackAdapter.create(vm, 26)(false)
        // Replacing the work can leave an earlier entry finished, so only the unfinished one is
        // checked.
        assertEquals(NetworkType.UNMETERED, autoDownload().single { !it.state.isFinished }.constraints.requiredNetworkType)
        ReceiverCallbackAdapter.create(vm, 24)(false)
        assertTrue(autoDownload().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun backgroundDeliveryReadsActiveOnceThePeriodicSyncIsScheduled() {
        // The periodic sync is scheduled before startInitialLoad, so the load finds it and reports
        // ACTIVE.
        WorkScheduler.schedulePeriodicSync(context)
        vm.startInitialLoad()
        settle { vm.stateView.value.backgroundDeliveryState == BackgroundDeliveryState.ACTIVE }
        assertEquals(BackgroundDeliveryState.ACTIVE, vm.stateView.value.backgroundDeliveryState)
    }

    @Test
    fun resetRemovesTheLocalSessionAndFilesButLeavesTheServerAlone() {
        // A file in filesDir/outbox that the reset must remove.
        File(context.filesDir, "outbox").apply { mkdirs() }.resolve("copy").writeText("x")
        // A share-queue flush (the mobile-data switch) waits on the queue's thread while the reset runs.
        val queueThread = Executors.newSingleThreadExecutor()
        // The latch keeps the single queue thread blocked until countDown, so anything posted to
        // it waits.
        val held = CountDownLatch(1)
        queueThread.execute { held.await() }
        val queue = ShareQueueDispatcher(ClipboardExecutors(queueThread, ContextCompat.getMainExecutor(context), context))
        val dispatcher = StartupTask::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }
        // Installs this queue as StartupTask's static dispatcher; stop() clears it again.
        dispatcher.set(null, queue)
        ReceiverCallbackAdapter.create(vm, 26)(true)
        vm.setResetSavedClipsAcknowledged(true) // no dialog open: ignored
        vm.state.value = vm.state.value.copy(showResetDialog = true)
        // The dialog is open but the earlier acknowledgement was ignored, so this reset does
        // nothing and the session stays.
        vm.resetLocalData(context)
        assertTrue(store.hasSession)
        vm.setResetSavedClipsAcknowledged(true)
        // Now acknowledged, the same call runs the reset.
        vm.resetLocalData(context)
        settle { !vm.stateView.value.resetLoading }
        assertFalse(store.hasSession)
        assertFalse(File(context.filesDir, "outbox").exists())
        assertFalse(vm.stateView.value.showResetDialog)
        // The reset clears only local data: the relay's device stays unrevoked.
        assertFalse(accounts.server.devices.getValue("phone").revoked)
        // The reset cancelled the queue: the flush under way queues no manual transfer afterwards.
        held.countDown()
        // Waits for the released flush to finish before looking at the manual transfer work.
        settle { !queue.flushing }
        // all() on an empty list is true, so having no such work at all also passes.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_manual_transfer_queue").get().all { it.state.isFinished })
    }
}
