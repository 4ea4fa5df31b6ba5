/*
 * Runs one of fourteen small actions picked by an integer kind, casting its two untyped inputs to
 * whatever that branch expects. A wrong pairing of kind and inputs fails with a ClassCastException
 * when invoke runs, not at construction. The branches update Files, join and settings view model
 * state, launch settings work, open system notification settings, cancel sync work, read or write
 * the clipboard and resolve incoming file URIs. Kinds 1, 11 and 12 return a value; the others
 * return Unit.
 */
package app.ui.files

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import clip.ClipboardUnavailableException
import clip.ClipboardWriteException
import com.pritabex.app.R
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.util.OwnedIncomingFileProvider
import com.pritabex.app.widget.CopyClipActivity
import app.join.JoinViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.FileItem
import model.localPath
import retrofit2.Response
import settings.SettingsTask
import settings.account
import settings.copy
import settings.failure
import settings.working
import settings.SettingsUiState
import app.settings.SettingsViewModel

/**
 * Small deferred actions used by the Files, join and settings screens; [kind] picks the action
 * and [first] and [second] carry its inputs.
 */
class MultiActionRunner(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val viewModel = first as FilesViewModel
                val batch = second as List<*>
                // The count comes from the batch size, so three items give "3 files added to
                // Outbox", shown through errorMessage.
                val message = "${batch.size} files added to Outbox"
                viewModel.errorMessage.value = message
                Unit
            }
            1 -> {
                val predicate = first as (Any?) -> Boolean
                // Applies the caller's predicate to the row's item id and returns its result.
                predicate((second as FileRowState).item.id)
            }
            2 -> {
                val response = first as Response<*>
                val joinViewModel = second as JoinViewModel
                val state = joinViewModel.state
                // Success clears the error and the pending code and link, then flags activation.
                // Failure leaves the pending values untouched, sets a localized error, clears the
                // notice and logs only the HTTP status code.
                if (response.isSuccessful) {
                    state.value = state.value.copy(error = null, pendingCode = null, pendingLink = null)
                    joinViewModel.activated.value = true
                } else {
                    val value = state.value
                    val error = joinViewModel.appContext.getString(R.string.join_err_activation_failed)
                    Log.w("PritaBex/Join", "activation HTTP ${response.code()}")
                    state.value = value.copy(error = error, notice = null)
                }
                Unit
            }
            3 -> {
                (first as (Any?) -> Unit).invoke((second as Failure).reason)
                Unit
            }
            4 -> {
                val view = second as View
                if (view.hasTransientState()) {
                    val animation = view.animation
                    if (animation != null && animation.hasStarted()) {
                        view.animation?.hasEnded()
                    }
                }
                Unit
            }
            5 -> {
                val context = first as Context
                val channelId = second as String
                // Opens the system settings page for one notification channel; the two extras
                // identify the app package and the channel.
                val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
                context.startActivity(intent)
                Unit
            }
            6 -> {
                val context = first as Context
                val onDone = second as () -> Unit
                // Cancels the unique sync work by name; cancelUniqueWork only enqueues the cancel,
                // so onDone runs without waiting for the work to stop.
                WorkManager.getInstance(context).cancelUniqueWork("pritabex_sync")
                onDone()
                Unit
            }
            7 -> {
                val settingsViewModel = first as SettingsViewModel
                val uiState = second as State<SettingsUiState>
                // Work starts only with no failure and an account loaded; otherwise the plan is
                // loaded again.
                if (uiState.value.failure == null && uiState.value.account != null) {
                    val state = settingsViewModel.state
                    // The working flag is set before the launch, so a second call while the task
                    // runs does nothing; workError from an earlier run is cleared at the same
                    // time.
                    if (!state.value.working) {
                        state.value = state.value.copy(working = true, workError = null)
                        settingsViewModel.viewModelScope.launch(
                            block = SettingsTask(settingsViewModel, null, 0) as suspend CoroutineScope.() -> Unit,
                        )
                    }
                } else {
                    settingsViewModel.markLoading()
                }
                Unit
            }
            8 -> {
                val item = first as FileItem
                val fallback = second as MultiActionRunner
                // Only a missing or blank local path runs the fallback runner; any other path
                // leaves this branch doing nothing.
                val localPath = item.localPath
                if (localPath == null || localPath.isBlank()) {
                    fallback.invoke()
                }
                Unit
            }
            9 -> {
                val settingsViewModel = first as SettingsViewModel
                val onDone = second as () -> Unit
                // The snapshot is taken before onDone and the close request, so the saved settings
                // already match the current ones when the screen closes.
                settingsViewModel.savedSettings = settingsViewModel.currentSettings()
                onDone()
                settingsViewModel.closeRequested.value = true
                Unit
            }
            10 -> {
                val settingsViewModel = first as SettingsViewModel
                val result = second as CacheClearResult
                val state = settingsViewModel.state
                val value = state.value
                val context = settingsViewModel.appContext
                val freed = result.freedBytes
                val bytesUnit = context.getString(R.string.size_unit_bytes)
                val kbUnit = context.getString(R.string.size_unit_kb)
                val mbUnit = context.getString(R.string.size_unit_mb)
                // Sizes of a megabyte and more are shown in megabytes.
                val freedText = when {
                    // Integer division truncates: 1,536 bytes show as 1 in the KB unit, and
                    // 3,500,000 bytes show as 3 in the MB unit.
                    freed < 1024L -> "$freed $bytesUnit"
                    freed < 1048576L -> "${freed / 1024} $kbUnit"
                    else -> "${freed / 1048576} $mbUnit"
                }
                // One copy resets clearingCache and sets the message together, so observers see
                // both changes in a single state update.
                state.value = value.copy(
                    clearingCache = false,
                    cacheMessage = context.getString(R.string.settings_cache_freed, freedText),
                )
                Unit
            }
            11 -> {
                val data = first as ClipData
                val context = second as Context
                // Reads only the first clip item; coerceToText uses the context to turn URI or
                // intent items into text as well.
                data.getItemAt(0).coerceToText(context)
            }
            // Delegates to the provider's resolver and returns its result.
            12 -> OwnedIncomingFileProvider.resolveIncoming(first as OwnedIncomingFileProvider, second as Uri)
            else -> {
                // Every kind not listed above lands here and writes the text as a plain-text clip.
                val text = first as String
                val context: Context = second as CopyClipActivity
                val data = ClipData.newPlainText("PritaBex clip", text)
                if (Build.VERSION.SDK_INT >= 33) {
                    // Marks the clip as sensitive so the system hides its preview.
                    val description = data.description
                    val bundle = PersistableBundle()
                    bundle.putBoolean("android.content.extra.IS_SENSITIVE", true)
                    description.extras = bundle
                }
                // A missing clipboard service and a failed write raise distinct exceptions, so a
                // caller can tell the two cases apart.
                val systemService = context.getSystemService(ClipboardManager::class.java)
                    ?: throw ClipboardUnavailableException()
                try {
                    systemService.setPrimaryClip(data)
                } catch (e: Exception) {
                    throw ClipboardWriteException(e)
                }
                Unit
            }
        }
    }
}
