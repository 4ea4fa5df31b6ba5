/*
 * Runs one of seven coroutine bodies chosen by caseIndex, each casting the untyped scope, firstArg
 * and secondArg slots to the types that case expects. Callers must fill the slots in the order the
 * chosen case reads them, or the cast throws when invoke runs. Cases 0 and 3 save import metadata,
 * 1 and 2 clear stale selection state, 4 drives a launch gate, 5 leaves a join session, and 6
 * opens a billing URL.
 */
package app.clipboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import app.join.JoinUiState
import app.join.JoinViewModel
import app.settings.SettingsUiState
import app.settings.SettingsViewModel
import app.ui.files.FilesSelection
import app.ui.files.FilesViewModel
import app.ui.files.HandoffStatus
import app.ui.files.LaunchGate
import app.ui.files.state
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.uiState
import kotlinx.coroutines.CoroutineScope

/** Coroutine bodies of several screens, selected by [caseIndex]. */
internal class ActionSuspendLambda(
    private val caseIndex: Int,
    private val scope: Any?,
    private val firstArg: Any?,
    private val secondArg: Any?,
) :
    suspend (CoroutineScope) -> Any? {
    /** The merged-lambda form `(viewModel, item, continuation, kind)` that `app.async.BackgroundTaskLambda` case 24 builds. */
    constructor(viewModel: app.ui.files.FilesViewModel, item: Any?, completion: Any?, caseIndex: Int) :
        this(caseIndex, completion, viewModel, item)

    /**
     * Cases 0 and 3 return the Result of the save, and every other case, including unknown
     * indices, returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(coroutineScope: CoroutineScope): Any? = when (caseIndex) {
        5 -> {
            val viewModel = scope as JoinViewModel
            val onLeave = firstArg as () -> Unit
            val enabled = secondArg as State<Boolean>
            // compareAndSet lets only one caller move sessionActive from true to false, so the
            // teardown and onLeave run at most once per active session; nothing happens while
            // enabled is false.
            if (enabled.value && viewModel.sessionActive.compareAndSet(true, false)) {
                viewModel.client.stop()
                viewModel.job?.cancel()
                viewModel.job = null
                viewModel.isJoining = false
                // The new state keeps only the history from the old one.
                viewModel.state.value = JoinUiState(viewModel.state.value.history)
                onLeave()
            }
            Unit
        }
        3 -> {
            val viewModel = firstArg as FilesViewModel
            val metadata = secondArg as SecureShareImportMetadata
            // runCatching stops a failed save from throwing out of the coroutine, so the failure
            // shows only in the returned Result.
            runCatching<Unit> { viewModel.secureShareImportStore.save(metadata) }
        }
        1 -> {
            val activeRequestId = scope as MutableState<PendingJoinRequest?>
            val queuedReplay = firstArg as State<String?>
            val requests = secondArg as State<List<PendingJoinRequest>>
            val pending = activeRequestId.value
            // Drop the active request once it is no longer listed and nothing is queued.
            if (pending != null && queuedReplay.value == null &&
                requests.value.none { it.joinRequestId == pending.joinRequestId }
            ) {
                activeRequestId.value = null
            }
            Unit
        }
        4 -> {
            val gate = scope as LaunchGate
            val launch = firstArg as (Any?) -> Any?
            val dismiss = secondArg as () -> Unit
            // Ordinal 0 retries the launch; ordinals 3 to 5 dismiss right away.
            val shouldDismiss = when (gate.status.value.ordinal) {
                // For ordinal 0, dismissal depends on the Boolean that tryLaunch returns when
                // given LaunchFailed and the launch callback.
                0 -> gate.tryLaunch(HandoffStatus.LaunchFailed, launch)
                3, 4, 5 -> true
                else -> false
            }
            if (shouldDismiss) {
                dismiss()
            }
            Unit
        }
        2 -> {
            val cachedFile = scope as CachedFile?
            val outboxItem = firstArg as OutboxItem?
            val selection = secondArg as MutableState<FilesSelection?>
            // The selection is cleared only when one is set and neither a cached file nor an
            // outbox item was passed in.
            if (selection.value != null && cachedFile == null && outboxItem == null) {
                selection.value = null
            }
            Unit
        }
        6 -> {
            val url = (scope as State<SettingsUiState>).value.billingUrl
            if (url != null) {
                val uriHandler = firstArg as UriHandler
                val uiState = (secondArg as SettingsViewModel).uiState
                try {
                    uriHandler.openUri(url)
                    // billingUrl is cleared both here and in the failure branch, so a later run of
                    // this case finds null and opens nothing.
                    uiState.value = uiState.value.copy(billingUrl = null)
                } catch (e: Exception) {
                    uiState.value = uiState.value.copy(
                        billingError = "No browser could open billing. Try again from another device.",
                        billingUrl = null,
                    )
                }
            }
            Unit
        }
        0 -> {
            val viewModel = firstArg as ContactClipboardViewModel
            val metadata = secondArg as SecureShareImportMetadata
            runCatching<Unit> { viewModel.secureShareImportStore.save(metadata) }
        }
        else -> Unit
    }
}
