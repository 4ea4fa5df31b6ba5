/*
 * Runs one of many unrelated suspend tasks, chosen by an integer kind, from a single launch-block
 * class. Each instance casts its captured value, and for some kinds its input or request slot, to
 * the type that kind expects, so a kind paired with the wrong values fails with a
 * ClassCastException. Used as a coroutine block, invoke hands its CoroutineScope to run, and kinds
 * that read the run argument receive that scope. The tasks cover resuming transfer batches for a
 * worker, registering a push token, refreshing contacts, approving and revoking devices, saving
 * and hiding clips, clearing outbox history and starting analytics.
 */
package app.async

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.work.ListenableWorker
import app.auth.AuthSessionSnapshot
import app.auth.ClipBodyFailure
import app.auth.ClipBodySuccess
import app.auth.ClipBodyUnavailable
import app.auth.ErrorMessages
import app.auth.JournalResult
import app.clipboard.ContactClipboardViewModel
import app.join.JoinViewModel
import app.trust.TaskAction
import app.ui.actions.FileActionTask
import app.ui.files.ActionScope
import app.ui.compose.DeviceViewModel
import app.ui.files.ContactsUiState
import app.ui.files.ContentState
import app.ui.files.FilesActionLambda
import app.ui.files.FilesCallback
import app.ui.files.FilesViewModel
import app.ui.files.RequestRunner
import app.ui.files.StatusCallback
import app.ui.savedclips.ClipEditorState
import app.ui.savedclips.RetrySaveTask
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.R
import com.pritabex.app.PritaBexApp
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.HandoffStatus
import com.pritabex.app.data.repository.JoinRequestBlock
import com.pritabex.app.data.repository.ManualTransferE2eCoroutine
import com.pritabex.app.data.repository.ResumeBatchesBlock
import com.pritabex.app.data.repository.SyncJob
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.PritaBexMessagingService
import io.sentry.Hint
import io.sentry.Sentry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

/**
 * One suspend action per [kind]; [input] is a second captured value for some kinds,
 * the others receive the value passed to [run].
 */
class SuspendAction(
    private val kind: Int,
    private val input: Any?,
    private val captured: Any,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Leaves input null, so it only suits kinds that read captured alone or the value passed to
     * run.
     */
    constructor(captured: Any, kind: Int) : this(kind, null, captured)

    /**
     * Fixes the kind at 7: run calls the suspend function held in the State with input.
     */
    constructor(state: State<*>, input: Any?) : this(7, input, state)

    /** The launch block form its callers build: `SuspendAction(input, captured, null, kind)`. */
    constructor(input: Any?, captured: Any, continuation: Continuation<*>?, kind: Int) : this(kind, input, captured)

    /** The request slot the five-argument launch block carries beside its two captures (kind 20). */
    private var request: Any? = null

    /** The five-argument launch block form: `SuspendAction(input, request, captured, null, kind)`. */
    constructor(input: Any?, request: Any?, captured: Any, continuation: Continuation<*>?, kind: Int) : this(kind, input, captured) {
        // Only kind 20 reads this slot.
        this.request = request
    }

    /**
     * The result of run is dropped here, so only side effects matter when the class is used as a
     * launch block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        run(scope)
    }

    /**
     * Returns the chosen branch's value: kind 4 yields a ListenableWorker.Result, kind 6 whatever
     * refreshContacts returns, and most others Unit. Kinds with no branch of their own, such as 0,
     * 1, 17 to 19 or above 20, fall through to the analytics branch.
     */
    suspend fun run(scope: Any?): Any? = when (kind) {
        2 -> (captured as FlowCollector<Any?>).emit(scope)
        3 -> (captured as suspend (Any?) -> Unit)(scope)
        4 -> {
            val worker = captured as ManualTransferWorker
            val batchRepository = worker.batchRepository
            val token = batchRepository.tokenStore.currentIdentity()
            // Resumes local batches on the IO dispatcher for the current identity; when batches
            // did not succeed, the worker reports success without running the file sync.
            val localResume = withContext(Dispatchers.IO, ResumeBatchesBlock(batchRepository, token, null))
            if (!localResume.batchesSucceeded) {
                ListenableWorker.Result.success()
            } else {
                val syncComplete = withContext(Dispatchers.IO, SyncJob(worker.fileRepository, null))
                // Retries unless both flags hold; for example allowSingleTransfers true with an
                // incomplete sync gives retry.
                if (localResume.allowSingleTransfers && syncComplete) {
                    ListenableWorker.Result.success()
                } else {
                    ListenableWorker.Result.retry()
                }
            }
        }
        5 -> {
            (input as PritaBexMessagingService).pushTokenRegistrar.registerToken(captured as String, null)
            Unit
        }
        6 -> {
            val viewModel = captured as ContactClipboardViewModel
            // runCatching swallows a failed invite resolution so the contact refresh still runs.
            runCatching { viewModel.contactRepository.resolveInvite(Instant.now().toString()) }
            viewModel.contactRepository.refreshContacts()
        }
        7 -> ((captured as State<*>).value as suspend (Any?) -> Unit)(input)
        8 -> {
            val gate = captured as HandoffStatus
            val token = gate.request
            val viewModel = input as DeviceViewModel
            val repository = viewModel.deviceRepository
            // CancellationException is rethrown so cancellation is not reported as a failed save;
            // the message appears only while the token is still pending.
            try {
                repository.markReviewed(gate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (repository.isPending(token)) {
                    viewModel.message.value =
                        "The approval code could not be saved as reviewed. It was kept for retry."
                }
            } finally {
                // Clear the pending approval only while it is still the one handled here.
                if (repository.isPending(token)) viewModel.pendingApproval.value = null
            }
            Unit
        }
        9 -> {
            val device = captured as CachedDevice
            val viewModel = input as DeviceViewModel
            val repository = viewModel.deviceRepository
            // On success the id is removed from a copy of the known ids before the store is
            // updated and the list refreshed; a null deviceName shows as "Device".
            if (repository.revokeDevice(device.deviceId)) {
                val deviceIds = repository.deviceIds.value.toMutableSet()
                deviceIds.remove(device.deviceId)
                repository.deviceIdStore.update(TaskAction(10, deviceIds, repository))
                viewModel.refresh()
                viewModel.message.value = "${device.deviceName ?: "Device"} revoked"
            } else {
                viewModel.message.value = "Could not revoke this device"
            }
            Unit
        }
        10 -> {
            // Scrolls to the top only when input is non-null.
            if ((input as String?) != null) (captured as LazyListState).animateScrollToItem(0)
            Unit
        }
        11 -> {
            val prepared = captured as AuthSessionSnapshot
            val viewModel = input as FilesViewModel
            val sessionStore = viewModel.sessionStore
            // The session is marked pending before the IO work and completed after it; if the IO
            // step throws, complete is not reached.
            sessionStore.markPending(prepared)
            withContext(Dispatchers.IO, ManualTransferE2eCoroutine(prepared, viewModel.fileRepository, null, 5))
            sessionStore.complete(prepared, FilesActionLambda(viewModel, 28))
            Unit
        }
        12 -> {
            val snapshot = captured as ContactsUiState
            val viewModel = input as FilesViewModel
            // Cancellation is rethrown rather than handled as a failure, while the finally block
            // still updates the item with ContentState(7) on every outcome.
            try {
                FilesViewModel.runAction(viewModel, snapshot, FileActionTask(viewModel, snapshot, null, 2))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FilesViewModel.handleFailure(viewModel, snapshot, FilesCallback(viewModel, 12))
            } finally {
                viewModel.updateItem(snapshot, ContentState(7))
            }
            Unit
        }
        13 -> {
            val request = input as JournalResult
            // The request's id, host and code go to the runner alongside the join block.
            RequestRunner.execute(
                request.id,
                request.host,
                request.code,
                JoinRequestBlock(captured as JoinViewModel, request, null, 1),
                StatusCallback(11),
            )
            Unit
        }
        14 -> {
            val message = captured as String
            (input as SnackbarHostState).showSnackbar(ErrorMessages.cleanMessage(message) ?: message)
            Unit
        }
        15 -> {
            val state = captured as ClipEditorState
            val viewModel = input as SavedClipsViewModel
            val uiState = viewModel.uiState
            val result = viewModel.clipRepository.saveClip(state.id, state.title, state.text, state.pinned, state.sensitive)
            // Success closes the editor, shows the saved text and refreshes; Unavailable launches
            // a retry task; Failure keeps the editor open and shows the result's message.
            when (result) {
                is ClipBodySuccess<*> -> {
                    uiState.value = uiState.value.copy(
                        editor = null,
                        message = viewModel.context.getString(R.string.saved_saved),
                    )
                    viewModel.refresh()
                }
                is ClipBodyUnavailable -> SavedClipsViewModel.launchTask(viewModel, RetrySaveTask(viewModel, null))
                is ClipBodyFailure -> uiState.value = uiState.value.copy(message = result.message)
            }
            Unit
        }
        16 -> {
            val clipId = captured as String
            val viewModel = input as SavedClipsViewModel
            // Waits 120,000 ms before hiding the clip again; if the job is cancelled during the
            // wait, none of the later steps run.
            delay(120_000)
            // Removes clipId from revealed and drops the detail clip and body only when they
            // belong to it; with no detail clip open, detailBody is kept.
            viewModel.uiState.value = viewModel.uiState.value.let { s ->
                s.copy(
                    revealed = s.revealed - clipId,
                    detailClip = s.detailClip?.takeIf { it.id != clipId },
                    detailBody = s.detailBody.takeIf { s.detailClip?.id != clipId },
                )
            }
            // Dropping the finished job lets a later reveal of the same clip start a fresh timer.
            viewModel.revealJobs.remove(clipId)
            Unit
        }
        20 -> {
            val viewModel = input as FilesViewModel
            // Reads the slot from the five-argument constructor; other constructors leave it null,
            // and the cast then fails.
            val slot = request as ActionScope
            // The outbox history is hidden only while the slot's account is still the signed-in
            // one; the "clearOutboxHistory" slot is freed either way.
            try {
                FilesViewModel.runAction(viewModel, slot) { viewModel.fileRepository.clearHistory() }
            } finally {
                // Releasing in finally frees the slot even when clearing fails or is cancelled.
                viewModel.releaseRequest(slot, null)
            }
            Unit
        }
        else -> {
            // Waits 500 ms before starting analytics.
            delay(500)
            val app = captured as PritaBexApp
            // A failure is wrapped in an IllegalStateException with an "analytics_init_failed"
            // prefix and sent to Sentry instead of being rethrown, so the coroutine ends normally.
            runCatching { app.initializeAnalytics() }.exceptionOrNull()?.let { error ->
                Sentry.captureException(IllegalStateException("analytics_init_failed: ${error.message}", error), Hint())
            }
            Unit
        }
    }
}
