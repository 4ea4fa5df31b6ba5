package app.ui.savedclips

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope
import com.pritabex.app.MainActivity
import app.settings.SettingsViewModel
import app.transfer.BackgroundDeliveryState
import app.transfer.WorkScheduler
import java.net.URI
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch

/** Bound action on a view model or activity; [kind] selects which action runs. */
class SettingsActionRef(
    private val receiver: Any?,
    val kind: Int,
) : () -> Unit {
    /**
     * All arguments except receiver are ignored; this constructor always binds kind 5, dismissing
     * the device name dialog.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
    ) : this(receiver, 5)

    /**
     * Each kind casts receiver to a fixed type, and a mismatch throws ClassCastException. Kinds
     * 0–1 need SavedClipsViewModel, 2–7 SettingsViewModel, and 8 or any other value MainActivity.
     */
    override fun invoke() {
        when(kind) {
            0 -> {
                val viewModel = receiver as SavedClipsViewModel
                // The pending clip is read when the action runs; if none is pending, nothing
                // happens.
                val clip = viewModel.stateFlow.value.pendingDelete
                if (clip != null) {
                    viewModel.viewModelScope.launch { viewModel.deleteClip(clip) }
                }
            }
            1 -> (receiver as SavedClipsViewModel).cancelDelete()
            2 -> (receiver as SettingsViewModel).showDeviceNameDialog()
            3 -> {
                val viewModel = receiver as SettingsViewModel
                val state = viewModel.state
                val empty = ""
                val preferences = viewModel.tokenStore
                val context = viewModel.appContext
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                val channels = listOf(
                    "new_files", "clipboard", "transfers", "transfer_paused", "transfer_problems", "devices",
                ).associateWith { id ->
                    val channel = notificationManager.getNotificationChannel(id)
                    // A channel counts as on only if it exists and its importance is not NONE; a
                    // missing channel is reported off.
                    channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
                }
                // A null, malformed or host-less URL gives an empty host, printed as "not
                // configured".
                val serverHost = runCatching { URI(preferences.serverUrl ?: "").host }.getOrNull() ?: ""
                val release = Build.VERSION.RELEASE
                val sdk = Build.VERSION.SDK_INT
                val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val signedIn = preferences.hasSession
                // Only the last 8 characters are reported; a shorter id is kept whole.
                val deviceIdSuffix = (preferences.getDeviceId() ?: empty).takeLast(8)
                val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val wifiOnly = preferences.isWifiOnlyTransfers
                val autoDownload = preferences.isAutoDownloadEnabled
                val contentHidden = preferences.prefs.getBoolean("hide_notification_content", true)
                val backgroundDelivery = state.value.backgroundDeliveryState
                val lastRun = preferences.lastBackgroundDeliveryAt
                val lastRunSucceeded = preferences.prefs.getBoolean("last_background_delivery_succeeded", true)

                val report = buildString {
                    append("Harborlink Android diagnostics\nApp: 0.2.821\n")
                    appendLine("Android: $release (API $sdk)")
                    appendLine("Device: $device")
                    appendLine("Signed in: $signedIn")
                    appendLine("Device ID suffix: ${if (deviceIdSuffix.isBlank()) "not available" else deviceIdSuffix}")
                    appendLine("Server host: ${if (serverHost.isBlank()) "not configured" else serverHost}")
                    appendLine("Background delivery: ${backgroundDelivery.name.lowercase(Locale.ROOT)}")
                    // 0 means no background run was recorded. Otherwise the time prints as an
                    // ISO-8601 UTC instant, such as 2024-01-02T03:04:05Z, followed by its outcome.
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
                    // Sorting by id keeps channel lines in a fixed alphabetical order from report
                    // to report.
                    for ((id, enabled) in channels.toSortedMap()) {
                        appendLine("Notification channel $id: ${if (enabled) "on" else "off"}")
                    }
                    append("No tokens, clipboard contents, file names, or local paths are included.")
                }

                val clipboard = context.getSystemService(ClipboardManager::class.java)!!
                val clip = ClipData.newPlainText("Harborlink diagnostics", report)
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
            4 -> {
                val viewModel = receiver as SettingsViewModel
                // Captured before any work is enqueued, so it holds the last run time from before
                // this request.
                val previousRun = viewModel.tokenStore.lastBackgroundDeliveryAt
                val state = viewModel.state
                // RUNNING is shown at once, before the scheduled work reports back.
                state.value = state.value.copy(backgroundDeliveryState = BackgroundDeliveryState.RUNNING)
                val context = viewModel.appContext
                WorkScheduler.schedulePeriodicSync(context)
                WorkScheduler.scheduleImmediateSync(context)
                viewModel.viewModelScope.launch { viewModel.awaitBackgroundDelivery(previousRun) }
            }
            5 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
            6 -> {
                val viewModel = receiver as SettingsViewModel
                val state = viewModel.state
                val name = state.value.deviceNameDraft.trim()
                val candidate = name.trim()
                // Limits apply after trimming, so "  a  " passes as "a", and leading or trailing
                // spaces do not count toward 50.
                val error = when {
                    candidate.isEmpty() -> "Enter a device name"
                    candidate.length > 50 -> "Use 50 characters or fewer"
                    else -> null
                }
                if (error != null) {
                    state.value = state.value.copy(deviceNameError = error)
                } else {
                    val deviceId = viewModel.tokenStore.getDeviceId()
                    // A null or blank device id blocks the rename and sets an error instead.
                    if (!deviceId.isNullOrBlank()) {
                        // The saving flag is set and the old error cleared before the rename
                        // coroutine starts.
                        state.value = state.value.copy(deviceNameLoading = true, deviceNameError = null)
                        viewModel.viewModelScope.launch { viewModel.renameDevice(deviceId, name) }
                    } else {
                        state.value = state.value.copy(deviceNameError = "This device is not signed in")
                    }
                }
            }
            7 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
            8 -> (receiver as MainActivity).loadStartupState()
            else -> (receiver as MainActivity).resetLocalSessionAfterStartupFailure()
        }
    }

}
