/*
 * Holds the settings screen's state in one MutableStateFlow, built from the session store's
 * preferences by readState and then updated only through copy calls, so each action changes just
 * its own fields. Construction reads the stored values, loads the plan and launches the billing
 * coroutine. Account actions end in clearLocalData, which empties the session, database, file
 * state and secure imports and cancels all WorkManager work. signedIn is a second flow, separate
 * from state, and turns false once the session is cleared.
 */
package app.settings

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.ErrorMessages
import app.startup.StartupTask
import app.transfer.BackgroundDeliveryState
import app.transfer.ShareQueueDispatcher
import app.transfer.PushTokenRegistrar
import app.transfer.WorkScheduler
import app.ui.savedclips.SettingsActionsLambda
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.R
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.ReceiverCallbackAdapter
import com.pritabex.app.data.repository.SecureShareImportStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URI
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State and actions of the settings screen and of the account actions (sign-out, reset, delete). */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext @JvmField val appContext: Context,
    @JvmField val tokenStore: EncryptedSessionStore,
    private val database: AppDatabase,
    val fileRepository: FileRepository,
    val api: PritaBexApi,
    val pushTokenRegistrar: PushTokenRegistrar,
    private val fileEntry2: FileEntry2,
    private val secureShareImportStore: SecureShareImportStore,
    val signOutRevocation: OwnDeviceSignOutRevocation,
) : ViewModel() {
    /**
     * Property initializers and init blocks run in declaration order, so state must stay above the
     * init block: startInitialLoad reads state.value and would find it unset if init came first.
     */
    @JvmField val state = MutableStateFlow(readState())
    val stateView: StateFlow<SettingsUiState> = state.asStateFlow()

    /** True while a session is stored; the screen leaves for sign-in when it turns false. */
    private val signedIn = MutableStateFlow(tokenStore.hasSession)
    /**
     * Mirrors signedIn, not any loading flag; it reads false only after clearLocalData has cleared
     * the session.
     */
    val busyView: StateFlow<Boolean> = signedIn.asStateFlow()

    /** The stored settings as last read back when the screen was saved and closed. */
    var savedSettings: SettingsUiState = state.value

    /** Set when the screen asked to close after saving. */
    val closeRequested = MutableStateFlow(false)

    /** The stored session, or null when signed out (as [validSession]). */
    val currentSession: AuthSessionSnapshot? get() = validSession()

    init {
        // Runs after every field above is initialized, so markLoading and the billing coroutine
        // see a complete view model.
        startInitialLoad()
    }

    /** The settings as stored now. */
    fun currentSettings(): SettingsUiState = readState()

    private fun readState(): SettingsUiState {
        // Missing keys fall back to fixed defaults: analytics off, presence notifications on,
        // notification content hidden, last background run counted as succeeded. Mobile data is
        // allowed when Wi-Fi-only is off. The delivery state is always NOT_SCHEDULED here because
        // it is not read from storage, and every dialog, loading and error field starts cleared.
        val prefs = tokenStore.prefs
        return SettingsUiState(
            serverUrl = tokenStore.serverUrl.orEmpty(),
            deviceName = tokenStore.getDeviceName().orEmpty(),
            accountEmail = prefs.getString("email", null).orEmpty(),
            showDeviceNameDialog = false,
            deviceNameDraft = "",
            deviceNameLoading = false,
            deviceNameError = null,
            analyticsEnabled = prefs.getBoolean("analytics_enabled", false),
            mobileDataAllowed = !tokenStore.isWifiOnlyTransfers,
            devicePresenceNotificationsEnabled = prefs.getBoolean("device_presence_notifications", true),
            hideNotificationContent = prefs.getBoolean("hide_notification_content", true),
            autoDownloadIncomingFiles = tokenStore.isAutoDownloadEnabled,
            backgroundDeliveryState = app.transfer.BackgroundDeliveryState.NOT_SCHEDULED,
            lastBackgroundDeliveryAt = tokenStore.lastBackgroundDeliveryAt,
            lastBackgroundDeliverySucceeded = prefs.getBoolean("last_background_delivery_succeeded", true),
            cacheClearing = false,
            cacheMessage = null,
            diagnosticsCopied = false,
            showLogoutDialog = false,
            logoutError = null,
            logoutSavedClipsAcknowledged = false,
            deleteStep = DeleteStep.NONE,
            deleteEmail = "",
            deleteCode = "",
            deleteLoading = false,
            deleteError = null,
            deleteSavedClipsAcknowledged = false,
            showResetDialog = false,
            resetSavedClipsAcknowledged = false,
            resetLoading = false,
            resetError = null,
            plan = null,
            salesLive = false,
            planLoading = false,
            planError = null,
            billingLoading = false,
            billingError = null,
            billingUrl = null,
        )
    }

    /** The stored session, or null when signed out. */
    fun validSession(): AuthSessionSnapshot? = tokenStore.currentAuthSession().takeIf { tokenStore.hasSession }

    /** Re-reads the stored values, the plan and the background delivery state. */
    fun startInitialLoad() {
        // Only the stored fields are copied into the current state, so an open dialog, a draft or
        // a plan already shown survives a reload.
        val fresh = readState()
        state.value = state.value.copy(
            serverUrl = fresh.serverUrl,
            deviceName = fresh.deviceName,
            accountEmail = fresh.accountEmail,
            lastBackgroundDeliveryAt = fresh.lastBackgroundDeliveryAt,
            lastBackgroundDeliverySucceeded = fresh.lastBackgroundDeliverySucceeded,
        )
        markLoading()
        viewModelScope.launch { BillingCoroutine(1, this@SettingsViewModel).run() }
    }

    /** Marks the plan as loading and loads it. */
    fun markLoading() {
        // When signed out, nothing changes, so the plan fields keep their last values.
        if (validSession() == null) return
        state.value = state.value.copy(planLoading = true, planError = null)
        viewModelScope.launch {
            // Each branch copies state.value as it is when the response arrives, not as it was at
            // launch, so fields changed during the request are kept.
            state.value = try {
                val response = api.getMeQuota(tokenStore.currentIdentity())
                if (response.isSuccessful) {
                    state.value.copy(plan = response.body()?.plan, planLoading = false)
                } else {
                    // A failed call shows its HTTP code, for example a 403 reads "Plan unavailable
                    // (403)"; a successful reply without a body sets the plan to null.
                    state.value.copy(planError = "Plan unavailable (${response.code()})", planLoading = false)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the view model stops the coroutine
                // instead of showing an error.
                if (e is CancellationException) throw e
                state.value.copy(planError = ErrorMessages.throwableErrorMessage(appContext, e, "settings"), planLoading = false)
            }
        }
    }

    /** The billing URL was handed to the browser; [error] says why no browser opened it. */
    fun consumeBillingUrl(error: String? = null) {
        // The default null clears any earlier billing error, and billingUrl is cleared so the same
        // link is not opened twice.
        state.value = state.value.copy(billingUrl = null, billingLoading = false, billingError = error)
    }

    /** Reloads the screen once a background delivery newer than [previousRun] was recorded, or after ten seconds. */
    suspend fun awaitBackgroundDelivery(previousRun: Long) {
        CleanupPollJob(this, previousRun).run()
    }

    fun refreshDeviceIdentityIfDownloaded(context: Context) {
        val name = tokenStore.getDeviceName().orEmpty()
        // The stored name is written only when it differs from the one shown.
        if (name != state.value.deviceName) state.value = state.value.copy(deviceName = name)
    }

    /** Ends the cache clear with the freed size; sizes of a megabyte and more are shown in megabytes. */
    fun showCacheFreed(result: CacheClearResult) {
        val freed = result.removedBytes
        // Integer division truncates: 1536 bytes show as "1 KB", and 2.5 MB (2621440 bytes) shows
        // as "2 MB"; anything under 1024 is shown in bytes.
        val freedText = when {
            freed < 1024L -> "$freed ${appContext.getString(R.string.size_unit_bytes)}"
            freed < 1048576L -> "${freed / 1024} ${appContext.getString(R.string.size_unit_kb)}"
            else -> "${freed / 1048576} ${appContext.getString(R.string.size_unit_mb)}"
        }
        state.value = state.value.copy(cacheClearing = false, cacheMessage = appContext.getString(R.string.settings_cache_freed, freedText))
    }

    // Logout dialog
    fun clearTransientFlags() {
        state.value = state.value.copy(showLogoutDialog = false, logoutSavedClipsAcknowledged = false, logoutError = null)
    }

    fun acknowledgeLogoutSavedClips(acknowledged: Boolean) {
        // The choice goes to the callback that ReceiverCallbackAdapter.create builds for this view
        // model under id 17, not to state directly; the setters below do the same with their own
        // ids.
        ReceiverCallbackAdapter.create(this, 17)(acknowledged)
    }

    // Reset dialog
    fun resetVerification() {
        state.value = state.value.copy(showResetDialog = false, resetSavedClipsAcknowledged = false, resetError = null)
    }

    fun setResetSavedClipsAcknowledged(acknowledged: Boolean) {
        ReceiverCallbackAdapter.create(this, 18)(acknowledged)
    }

    /** Removes this device's session and all local data, with no server call. */
    fun resetLocalData(context: Context) {
        val current = state.value
        // A reset needs the saved-clips acknowledgement, and a second tap while one runs does
        // nothing.
        if (!current.resetSavedClipsAcknowledged || current.resetLoading) return
        state.value = current.copy(resetLoading = true, resetError = null)
        viewModelScope.launch {
            try {
                clearLocalData(context)
                state.value = state.value.copy(resetLoading = false, showResetDialog = false)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // On failure the dialog stays open with the cleanup error, and resetLoading is
                // cleared on both paths.
                state.value = state.value.copy(resetLoading = false, resetError = appContext.getString(com.pritabex.app.R.string.settings_cleanup_failed))
            }
        }
    }

    // Delete-account dialogs
    fun reloadEmail() {
        // NONE closes every delete dialog and clears the e-mail, code, error and acknowledgement,
        // so the next attempt starts empty.
        state.value = state.value.copy(
            deleteStep = DeleteStep.NONE, deleteEmail = "", deleteCode = "", deleteLoading = false,
            deleteError = null, deleteSavedClipsAcknowledged = false,
        )
    }

    fun setDeleteSavedClipsAcknowledged(acknowledged: Boolean) {
        ReceiverCallbackAdapter.create(this, 19)(acknowledged)
    }

    fun updateDeleteEmail(email: String) {
        ReceiverCallbackAdapter.create(this, 20)(email)
    }

    fun updateDeleteCode(code: String) {
        ReceiverCallbackAdapter.create(this, 21)(code)
    }

    /**
     * Local cleanup after the server let this device go (sign-out or account deletion): the session
     * leaves the store, the database, the file copies and the secure imports are emptied and background
     * work stops.
     * [onDone] then updates the screen. Returns whether the stored session was the one given.
     */
    suspend fun performSync(session: AuthSessionSnapshot, context: Context, onDone: () -> Unit): Boolean {
        // Checked before clearLocalData, because clearing the session afterwards would make every
        // comparison fail.
        val cleared = tokenStore.currentIfMatches(session) != null
        clearLocalData(context)
        // Runs only after the cleanup returns; an exception from clearLocalData skips it and
        // reaches the caller.
        onDone()
        return cleared
    }

    private suspend fun clearLocalData(context: Context) {
        // The manual-transfer queue is cancelled first, so a flush under way queues nothing after the reset.
        val applicationContext = appContext.applicationContext
        val executor = ContextCompat.getMainExecutor(applicationContext)
        // The task is posted to the main executor and not awaited, so the cancel runs on the main
        // thread independently of the steps below.
        executor.execute(StartupTask(applicationContext, executor, { (it as ShareQueueDispatcher).cancel() }, 3))
        // The imports are kept per account, so they go while the account is still stored.
        withContext(Dispatchers.IO) {
            secureShareImportStore.listAllMetadata().forEach(secureShareImportStore::removeExistingImport)
        }
        tokenStore.clearSession()
        // Emitted right after the session leaves the store, before the database work, so the
        // screen can leave for sign-in while the tables are still being cleared.
        signedIn.value = false
        withContext(Dispatchers.IO) {
            FileEntry2.resetLocalState(fileEntry2)
            database.clearAllTables()
        }
        // Cancels all WorkManager work for the app, including the background delivery that
        // runBackgroundDeliveryNow schedules.
        WorkManager.getInstance(context).cancelAllWork()
    }

    // Device name
    fun showDeviceNameDialog() {
        // The draft starts as the current name, so opening and saving unchanged keeps it.
        state.value = state.value.copy(showDeviceNameDialog = true, deviceNameDraft = state.value.deviceName, deviceNameError = null)
    }

    fun dismissDeviceNameDialog() {
        // Also clears deviceNameLoading, so a dialog closed during a save does not reopen still
        // loading.
        state.value = state.value.copy(showDeviceNameDialog = false, deviceNameDraft = "", deviceNameError = null, deviceNameLoading = false)
    }

    fun updateDeviceNameDraft(name: String) {
        ReceiverCallbackAdapter.create(this, 27)(name)
    }

    /** Copies the support diagnostics (no tokens, contents, names or paths) to the clipboard. */
    fun copyDiagnostics() {
        val viewModel = this
        val state = viewModel.state
        val empty = ""
        val preferences = viewModel.tokenStore
        val context = viewModel.appContext
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        val channels = listOf(
            "new_files", "clipboard", "transfers", "transfer_paused", "transfer_problems", "devices",
        ).associateWith { id ->
            val channel = notificationManager.getNotificationChannel(id)
            // A channel that does not exist yet, or whose importance is NONE, is reported as off.
            channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
        }
        // A missing URL parses as an empty URI with no host, and a malformed one throws inside
        // runCatching; both report "not configured".
        val serverHost = runCatching { URI(preferences.serverUrl ?: "").host }.getOrNull() ?: ""
        val release = Build.VERSION.RELEASE
        val sdk = Build.VERSION.SDK_INT
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val signedIn = preferences.hasSession
        // Only the last eight characters of the device id are included; a shorter id appears whole
        // and a missing one as "not available".
        val deviceIdSuffix = (preferences.getDeviceId() ?: empty).takeLast(8)
        val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val wifiOnly = preferences.isWifiOnlyTransfers
        val autoDownload = preferences.isAutoDownloadEnabled
        val contentHidden = preferences.prefs.getBoolean("hide_notification_content", true)
        val backgroundDelivery = state.value.backgroundDeliveryState
        val lastRun = preferences.lastBackgroundDeliveryAt
        val lastRunSucceeded = preferences.prefs.getBoolean("last_background_delivery_succeeded", true)

        val report = buildString {
            append("PritaBex Android diagnostics\nApp: 0.2.821\n")
            appendLine("Android: $release (API $sdk)")
            appendLine("Device: $device")
            appendLine("Signed in: $signedIn")
            appendLine("Device ID suffix: ${if (deviceIdSuffix.isBlank()) "not available" else deviceIdSuffix}")
            appendLine("Server host: ${if (serverHost.isBlank()) "not configured" else serverHost}")
            appendLine("Background delivery: ${backgroundDelivery.name.lowercase(Locale.ROOT)}")
            // A stored time of 0 means no run was recorded; otherwise Instant prints the time in
            // ISO-8601 UTC.
            val lastRunText = if (lastRun == 0L) {
                "never"
            } else {
                "${Instant.ofEpochMilli(lastRun)} ${if (lastRunSucceeded) "success" else "retrying"}"
            }
            appendLine("Last background run: $lastRunText")
            appendLine("Wi-Fi only: $wifiOnly")
            appendLine("Auto-download: $autoDownload")
            appendLine("Notification content hidden: $contentHidden")
            appendLine("Notifications allowed: $notificationsAllowed")
            // Sorted by id so the channel lines keep the same order in every report.
            for ((id, enabled) in channels.toSortedMap()) {
                appendLine("Notification channel $id: ${if (enabled) "on" else "off"}")
            }
            append("No tokens, clipboard contents, file names, or local paths are included.")
        }

        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        val clip = ClipData.newPlainText("PritaBex diagnostics", report)
        // The sensitive-content extra is only set on API 33 and later; older versions copy the
        // plain clip.
        if (Build.VERSION.SDK_INT >= 33) {
            // Keeps the copied report out of clipboard previews.
            clip.description.extras = PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
        clipboard.setPrimaryClip(clip)
        // The button reads "copied" only after the report is on the clipboard.
        state.value = state.value.copy(diagnosticsCopied = true)
    }

    /** Schedules the background delivery and runs it now, then waits for its report. */
    fun runBackgroundDeliveryNow() {
        val viewModel = this
        // Read before scheduling, so awaitBackgroundDelivery can tell a new run from the one
        // already recorded.
        val previousRun = viewModel.tokenStore.lastBackgroundDeliveryAt
        val state = viewModel.state
        // RUNNING is shown at once; the later reload through CleanupPollJob replaces it.
        state.value = state.value.copy(backgroundDeliveryState = BackgroundDeliveryState.RUNNING)
        val context = viewModel.appContext
        // The periodic schedule is set up along with the one-off run, so a manual run also makes
        // sure regular delivery is scheduled.
        WorkScheduler.schedulePeriodicSync(context)
        WorkScheduler.scheduleImmediateSync(context)
        viewModel.viewModelScope.launch { viewModel.awaitBackgroundDelivery(previousRun) }
    }

    /** Checks the draft and renames this device with it. */
    fun saveDeviceName() {
        val viewModel = this
        val state = viewModel.state
        val name = state.value.deviceNameDraft.trim()
        val candidate = name.trim()
        val error = when {
            candidate.isEmpty() -> "Enter a device name"
            // Length counts UTF-16 chars after trimming: "  Phone  " passes as "Phone", a blank
            // draft gets the empty-name error and 51 chars are refused.
            candidate.length > 50 -> "Use 50 characters or fewer"
            else -> null
        }
        if (error != null) {
            state.value = state.value.copy(deviceNameError = error)
        } else {
            val deviceId = viewModel.tokenStore.getDeviceId()
            // Renaming needs a stored device id; without one the dialog shows "This device is not
            // signed in" and no request is made.
            if (!deviceId.isNullOrBlank()) {
                state.value = state.value.copy(deviceNameLoading = true, deviceNameError = null)
                // The trimmed name and the device id go to the coroutine built by
                // SettingsActionsLambda with id 2, and deviceNameLoading is set just before it
                // starts.
                viewModel.viewModelScope.launch { SettingsActionsLambda(2, viewModel, name, deviceId)(this) }
            } else {
                state.value = state.value.copy(deviceNameError = "This device is not signed in")
            }
        }
    }

    // Switches: the stored preference first, then the screen state.
    /** The session store, under the name the settings actions use. */
    val session: EncryptedSessionStore get() = tokenStore
}
