/*
 * Runs one of many background task bodies, chosen by a case index fixed at construction, against
 * three captured values and an optional call-time input. invokeSuspend is the single entry point
 * and dispatches to a private body, which casts the captured values to the types it needs. The
 * bodies work on manual-transfer and relay sessions, contact grants, share targets, file actions,
 * saved-clip copying, biometric unlock and snackbar messages. Many of them change view-model state
 * flows in place. The file-action bodies run their action and then call completeAction in a
 * finally block.
 */
package app.async

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.BiometricAuthCallback
import app.auth.ClipBodyFailure
import app.auth.ClipBodySuccess
import app.auth.ClipBodyUnavailable
import app.auth.ClipMismatchException
import app.auth.ErrorMessages
import app.auth.toSessionKey
import app.clipboard.ActionSuspendLambda
import app.clipboard.ClipboardUiState
import app.clipboard.ClipboardViewModel
import app.clipboard.clipboardErrorMessage
import app.transfer.ChooseFromTargets
import app.transfer.ChooseTarget
import app.transfer.ErrorState
import app.transfer.NoTargets
import app.transfer.ShareImportLambda
import app.transfer.TargetChoice
import app.trust.ManualTransferCrypto
import app.trust.TaskAction
import app.ui.contacts.ContactInviteViewModel
import app.ui.files.ActionScope
import app.ui.files.FilesActionLambda
import app.ui.files.FilesCallback
import app.ui.files.FilesSuspendLambda
import app.ui.files.FilesViewModel
import app.ui.files.RepairCheckLambda
import app.ui.files.ContactIdentityRepair
import app.ui.files.FilesSessionRefresh
import app.ui.files.SecureShareDraftDiscard
import app.ui.files.StateDefaults
import app.ui.savedclips.CopyAfterUnlockLambda
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.BatchTask
import com.pritabex.app.data.repository.ClipboardRelay
import com.pritabex.app.data.repository.ContactApiSuspendCall
import com.pritabex.app.data.repository.ContactClipboardRepository
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.ContactGrantRequest
import com.pritabex.app.data.repository.ContactGrantTarget
import com.pritabex.app.data.repository.FileEntry
import com.pritabex.app.data.repository.FileShareRequest
import com.pritabex.app.data.repository.GrantSyncCallback
import com.pritabex.app.data.repository.ManualTransferE2eRepository
import com.pritabex.app.data.repository.OutboxTarget
import com.pritabex.app.data.repository.RelaySession
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SharedItem
import com.pritabex.app.data.repository.TransferProgressSource
import com.pritabex.app.data.repository.account
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncWorker
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Background task bodies. Each task is written as a suspend function; the case index
 * selects which one runs. The captured values are the ones the task was created with,
 * and `input` is the argument the task is invoked with.
 */
@Suppress("UNCHECKED_CAST")
internal class BackgroundTaskLambda(
    private val caseIndex: Int,
    private val capturedA: Any?,
    private val capturedB: Any?,
    private val capturedC: Any?
) {

    /**
     * Indices 3 to 28 map to specific bodies, and any other value, including negatives, falls
     * through to runCase29. The captured values must have the types the chosen body casts them to,
     * or the cast throws ClassCastException before any work is done.
     */
    suspend fun invokeSuspend(input: Any?): Any? = when (caseIndex) {
        3 -> runCase3(input)
        4 -> runCase4(input)
        5 -> runCase5(input)
        6 -> runCase6(input)
        7 -> runCase7(input)
        8 -> runCase8(input)
        9 -> runCase9(input)
        10 -> runCase10(input)
        11 -> runCase11(input)
        12 -> runCase12(input)
        13 -> runCase13(input)
        14 -> runCase14(input)
        15 -> runCase15(input)
        16 -> runCase16(input)
        17 -> runCase17(input)
        18 -> runCase18(input)
        19 -> runCase19(input)
        20 -> runCase20(input)
        21 -> runCase21(input)
        22 -> runSuspendCatching(input)
        23 -> runCase23(input)
        24 -> runCase24(input)
        25 -> invokeIfMatching(input)
        27 -> authenticateUnlock(input)
        28 -> showSnackbarError(input)
        else -> runCase29(input)
    }

    /**
     * Input is ignored. The account is made active before loadSession so that the loaded session
     * should belong to it. The ensure call then compares the two, using the key
     * "manual_e2e_session_changed". The session is published once before and once after
     * syncSession.
     */
    private suspend fun runCase3(input: Any?): Any? {
        val repository = capturedB as ManualTransferE2eRepository
        val account = capturedC as Account
        repository.sessionStore.setActiveAccount(account)
        val session = repository.loadSession(false)
        ManualTransferCrypto.ensure("manual_e2e_session_changed", session.account == account)
        repository.publishSession(session)
        repository.syncSession(session, true)
        repository.publishSession(session)
        return Unit
    }

    /**
     * Input is ignored. The outbox item is sent with the public key set derived from the freshly
     * loaded session's keys, and the repository's send result is returned unchanged.
     */
    private suspend fun runCase4(input: Any?): Any? {
        val repository = capturedA as ManualTransferE2eRepository
        val session = repository.loadSession(false)
        val publicKeySet = repository.keysFor(session).publicKeySet
        return repository.sendOutboxItem(session, publicKeySet, capturedB as OutboxTarget, capturedC as OutboxItem)
    }

    /**
     * Returns null without side effects when the relay is disabled or has no token. In that case
     * the active account is left unchanged, because setActiveAccount runs only after both checks
     * pass.
     */
    private suspend fun runCase5(input: Any?): Any? {
        val relay = capturedB as ClipboardRelay
        val config = relay.config
        val account = input as Account
        if (!config.isEnabled()) return null
        val token = config.token() ?: return null
        relay.sessionStore.setActiveAccount(account)
        // The block gets a session built from the input account and the config token, and its
        // result becomes this task's result.
        val block = capturedC as suspend (RelaySession) -> Any?
        return block(RelaySession(account, token))
    }

    /**
     * Input must be a String. It is passed together with the captured target's account, and the
     * API call's result is returned as is.
     */
    private suspend fun runCase6(input: Any?): Any? {
        val repository = capturedB as ContactClipboardRepository
        val target = capturedC as ContactGrantTarget
        return repository.api.completeContactClipboardDeviceGrant(input as String, target.account)
    }

    private suspend fun runCase7(input: Any?): Any? {
        val repository = capturedB as ContactGrantRepository
        val response = repository.api.getContactClipboardDeviceGrant(input as String, repository.account)
        // A failed response's error body is closed here because it is never read. Closing it
        // releases the underlying HTTP resources.
        if (!response.isSuccessful) {
            response.errorBody()?.close()
        }
        (capturedC as GrantSyncCallback).onGrantChecked(repository)
        return response.code()
    }

    private suspend fun runCase8(input: Any?): Any? {
        val account = capturedB as Account
        // Guards against running for a different account. If the input account is not equal to the
        // captured one, ClipMismatchException is thrown and the block never runs.
        if (input as Account != account) throw ClipMismatchException()
        val block = capturedC as suspend (Account) -> Any?
        return block(account)
    }

    private suspend fun runCase9(input: Any?): Any? {
        val source = capturedB as TransferProgressSource
        val onProgress = capturedC as suspend (Int) -> Any?
        for (progress in source.progressUpdates) {
            try {
                onProgress(progress.coerceIn(0, 100))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed progress update does not stop the remaining ones.
            }
        }
        return Unit
    }

    private suspend fun runCase10(input: Any?): Any? {
        // Same account guard as runCase8, except the expected key comes from the captured session
        // snapshot through toSessionKey.
        if (input as Account != (capturedB as AuthSessionSnapshot).toSessionKey()) throw ClipMismatchException()
        val block = capturedC as suspend () -> Any?
        return block()
    }

    private suspend fun runCase11(input: Any?): Any? {
        (capturedA as ShareReceiverActivity).loadTargets(capturedB as List<app.transfer.ShareInput>, capturedC as List<String>)
        return Unit
    }

    private suspend fun runCase12(input: Any?): Any? {
        val device = capturedC as CachedDevice
        val activity = capturedA as ShareReceiverActivity
        val batchRepository = activity.batchRepository
        val items = capturedB as List<SharedItem>
        // Builds one BatchTask per shared item, in item order. All of them are enqueued in a
        // single call addressed to the captured device's id and name.
        val tasks = ArrayList<BatchTask>(items.size)
        items.forEachIndexed { index, item ->
            val number = index + 1
            // Items without a display name get a numbered default name by kind.
            val name = item.displayName ?: when (item.kind.ordinal) {
                // Only text gets an extension, and only the item at index 0 stays unnumbered. Kind
                // 0 at index 0 gives "Shared text.txt", and at index 2 gives "Shared text 3.txt".
                // Kind 1 at index 0 gives "Shared image 1", and kind 2 at index 4 gives
                // "shared_file_5".
                0 -> "Shared text${if (index == 0) "" else " $number"}.txt"
                1 -> "Shared image $number"
                2 -> "shared_file_$number"
                else -> throw NoWhenBranchMatchedException()
            }
            // Each task carries the activity and its own item, so the action can act on that item
            // later.
            tasks.add(BatchTask(name, null, TaskAction(28, activity, item)))
        }
        return batchRepository.enqueue(tasks, device.deviceId, device.deviceName, null)
    }

    private suspend fun runCase13(input: Any?): Any? =
        (capturedC as SyncWorker).sync(input as Account, capturedB as AuthSessionSnapshot)

    private suspend fun runCase14(input: Any?): Any? {
        val snackbarHostState = capturedA as SnackbarHostState
        val viewModel = capturedB as ClipboardViewModel
        val uiState = capturedC as State<ClipboardUiState>
        val message = uiState.value.message
        // Does nothing while there is no non-blank message or while a dialog or sheet is visible.
        // The message then stays in the state rather than being dropped.
        if (message == null || message.isBlank() || uiState.value.isDialogVisible || uiState.value.isSheetVisible) {
            return Unit
        }
        val text = clipboardErrorMessage(message)
        // A blank translated text falls back to the raw message. showSnackbar suspends until the
        // snackbar is dismissed.
        snackbarHostState.showSnackbar(if (text.isNotBlank()) text else message)
        // The clear is applied to the view model's current state, not to the captured snapshot, so
        // other fields changed while the snackbar was showing are kept.
        viewModel.setUiState(viewModel.uiState.value.copy(message = null))
        return Unit
    }

    private suspend fun runCase15(input: Any?): Any? {
        val account = capturedC as Account
        val event = capturedB as ClipboardRecentEvent
        val viewModel = capturedA as ClipboardViewModel
        // The recent event is removed for the captured account first. The removal result and the
        // event are then passed through t into updateForAccount.
        val removed = viewModel.clipboardRepository.removeRecent(event.id, account)
        viewModel.updateForAccount(account, androidx.compose.foundation.text.input.internal.t(removed, event, 3))
        return Unit
    }

    private suspend fun runCase16(input: Any?): Any? {
        val repository = (capturedA as ClipboardViewModel).clipboardRepository
        val id = capturedB as Long?
        val account = capturedC as Account
        // The work runs inside a single database transaction built by k0_2 from the account,
        // repository and id. The id may be null.
        return repository.database.transaction(androidx.lifecycle.k0_2(account, repository, id, null, 2))
    }

    private suspend fun runCase17(input: Any?): Any? {
        val viewModel = capturedA as ContactInviteViewModel
        val repository = viewModel.contactRepository
        // The API call runs inside runAccountAction with the two captured strings. If handleResult
        // returns false, a generic error is shown instead.
        val result = repository.runAccountAction {
            ContactApiSuspendCall(2, repository, capturedB as String, capturedC as String).call() as retrofit2.Response<*>
        }
        if (!viewModel.handleResult(result)) {
            viewModel.showGenericError()
        }
        return Unit
    }

    private suspend fun runCase18(input: Any?): Any? {
        val scope = capturedB as ActionScope
        val viewModel = capturedA as FilesViewModel
        // completeAction sits in finally, so it runs after success, failure and cancellation
        // alike. This body has no catch, so exceptions still propagate after completion.
        try {
            viewModel.runAction(scope, SecureShareDraftDiscard(viewModel, capturedC as SecureShareImportMetadata))
        } finally {
            viewModel.completeAction(scope, FilesActionLambda(viewModel, 23))
        }
        return Unit
    }

    private suspend fun runCase19(input: Any?): Any? {
        val scope = capturedB as ActionScope
        val viewModel = capturedA as FilesViewModel
        try {
            viewModel.runAction(scope, FilesSuspendLambda(viewModel, capturedC as String, null, 0))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.updateState(scope, FilesActionLambda(viewModel, 26))
        } finally {
            viewModel.completeAction(scope, StateDefaults(7))
        }
        return Unit
    }

    private suspend fun runCase20(input: Any?): Any? {
        val scope = capturedB as ActionScope
        val viewModel = capturedA as FilesViewModel
        // Same completion pattern as runCase18, with the same completion state as runCase19. A
        // failed refresh propagates.
        try {
            viewModel.runAction(
                scope,
                FilesSessionRefresh(viewModel, capturedC as AuthSessionSnapshot)
            )
        } finally {
            viewModel.completeAction(scope, StateDefaults(7))
        }
        return Unit
    }

    private suspend fun runCase21(input: Any?): Any? {
        val scope = capturedB as ActionScope
        val viewModel = capturedA as FilesViewModel
        // The repair receives the scope itself and a request that may be null. Failures map to a
        // FilesCallback state, and a different completion callback runs afterwards.
        try {
            viewModel.runAction(
                scope,
                ContactIdentityRepair(viewModel, scope, capturedC as FileShareRequest?)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.updateState(scope, FilesCallback(viewModel, 0))
        } finally {
            viewModel.completeAction(scope, FilesActionLambda(viewModel, 29))
        }
        return Unit
    }

    private suspend fun runCase23(input: Any?): Any? {
        val syncController = (capturedA as FilesViewModel).syncController
        // Removes the entry named by the captured string for the captured session; input is
        // ignored.
        syncController.removeEntry(capturedB as String, capturedC as AuthSessionSnapshot)
        return Unit
    }

    private suspend fun runCase24(input: Any?): Any? {
        val viewModel = capturedB as FilesViewModel
        // Both steps run on the IO dispatcher, one after the other. The files state is replaced
        // only after the first step has finished.
        withContext(Dispatchers.IO, ActionSuspendLambda(viewModel, capturedC as SharedItem, null, 3))
        val filesState = viewModel.filesState
        filesState.value = withContext(Dispatchers.IO, RepairCheckLambda(viewModel, null, 0))
        return Unit
    }

    private suspend fun runCase29(input: Any?): Any? {
        val onCopy = capturedC as (String, Boolean) -> Any?
        val clip = capturedB as SavedClip
        val viewModel = capturedA as SavedClipsViewModel
        val repository = viewModel.repository
        val context = viewModel.context
        val state = viewModel.uiStateFlow
        // The revealed body, if any, is looked up by clip id in the current UI state.
        val revealed = state.value.revealedBodies[clip.id]
        // A protected clip must be revealed before it can be copied.
        if (clip.isProtected && revealed == null) {
            state.value = state.value.copy(
                message = context.getString(R.string.saved_reveal_protected_before_copy)
            )
            return Unit
        }
        // For protected clips the revealed text is used and storage is never read. The non-null
        // assertion holds because the early return above covers a missing body.
        val body = if (clip.isProtected) ClipBodySuccess(revealed!!) else repository.readBody(clip)
        // A read has three possible outcomes. Unavailable asks for an unlock with an action that
        // retries this copy, failure shows its message, and any other result type throws.
        if (body !is ClipBodySuccess<*>) {
            if (body is ClipBodyUnavailable) {
                SavedClipsViewModel.requestUnlock(viewModel, CopyAfterUnlockLambda(viewModel, clip, onCopy, null))
                return Unit
            }
            if (body !is ClipBodyFailure) throw NoWhenBranchMatchedException()
            state.value = state.value.copy(message = body.message)
            return Unit
        }
        // On success, the text is copied with the clip's protection flag and the clip is marked
        // used. Its timestamp is Instant.toString in ISO-8601 form, for example
        // 2020-01-01T00:00:00Z. The list is then refreshed and a confirmation message is set.
        onCopy(body.text, clip.isProtected)
        repository.dao.markUsed(clip.id, Instant.now().toString())
        viewModel.refresh()
        state.value = state.value.copy(message = context.getString(R.string.saved_copied))
        return Unit
    }

    private suspend fun runSuspendCatching(input: Any?): Any? {
        val scope = capturedC as ActionScope
        val viewModel = capturedA as FilesViewModel
        try {
            // The grant outcome's ordinal selects the state: 0 leaves the state alone, while 1 and
            // 2 set different callbacks. Any later ordinal throws, and that exception is caught
            // below as a failure.
            when (viewModel.contactClipboardRepository.requestGrant(capturedB as ContactGrantRequest).ordinal) {
                0 -> {}
                1 -> viewModel.updateState(scope, FilesCallback(viewModel, 8))
                2 -> viewModel.updateState(scope, FilesCallback(viewModel, 9))
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.updateState(scope, FilesCallback(viewModel, 11))
        } finally {
            viewModel.completeAction(scope, FilesCallback(viewModel, 10))
        }
        return Unit
    }

    private suspend fun invokeIfMatching(input: Any?): Any? {
        // Same account guard as runCase8, with the expected account taken from the captured action
        // scope.
        if (input as Account != (capturedB as ActionScope).account) throw ClipMismatchException()
        val block = capturedC as suspend () -> Any?
        return block()
    }

    private suspend fun authenticateUnlock(input: Any?): Any? {
        val context = capturedA as Context
        val uiState = capturedC as State<SavedClipsUiState>
        // Exits at once unless an unlock was requested, so the pending action and flags are left
        // untouched.
        if (!uiState.value.unlockRequested) return Unit
        var unlocked = false
        // Walk the wrapper chain to the hosting activity.
        var current: Context = context
        var activity: FragmentActivity? = null
        // Unwraps ContextWrapper layers until the first FragmentActivity is found. If the chain
        // ends at a non-wrapper context, no activity is found and the unlock counts as failed.
        while (current is ContextWrapper) {
            if (current is FragmentActivity) {
                activity = current
                break
            }
            current = current.baseContext
        }
        val hostActivity = activity
        // The prompt is shown only when strong biometrics or device credential can authenticate.
        // Any other status skips it and leaves unlocked false.
        if (hostActivity != null &&
            BiometricManager.from(context).canAuthenticate(UNLOCK_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            // Suspends until the callback resumes with the outcome. Cancelling this coroutine
            // cancels the prompt, so it does not stay on screen.
            unlocked = suspendCancellableCoroutine<Boolean> { continuation ->
                val executor = ContextCompat.getMainExecutor(hostActivity)
                val prompt = BiometricPrompt(hostActivity, executor, BiometricAuthCallback(continuation))
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock protected clips")
                    .setAllowedAuthenticators(UNLOCK_AUTHENTICATORS)
                    .build()
                prompt.authenticate(promptInfo)
                continuation.invokeOnCancellation { prompt.cancelAuthentication() }
            }
        }
        val viewModel = capturedB as SavedClipsViewModel
        val pendingAction = viewModel.pendingUnlockAction
        // The pending action is taken and cleared, and the request flag is reset, whatever the
        // outcome. A later request therefore starts fresh and never reuses an old action.
        viewModel.pendingUnlockAction = null
        val state = viewModel.uiStateFlow
        state.value = state.value.copy(unlockRequested = false)
        if (unlocked && pendingAction != null) {
            // The action is launched in viewModelScope rather than run here, so it is not tied to
            // this task's coroutine. An unlock with no pending action only clears the flags.
            viewModel.viewModelScope.launch { pendingAction() }
        } else if (!unlocked) {
            // Sets the auth-required message.
            state.value = state.value.copy(message = viewModel.context.getString(R.string.saved_auth_required))
        }
        return Unit
    }

    private suspend fun showSnackbarError(input: Any?): Any? {
        val uiState = capturedC as State<SavedClipsUiState>
        val message = uiState.value.message
        // Nothing happens for a null or blank message, and the message is then not cleared.
        if (message != null && !message.isBlank()) {
            val snackbarHostState = capturedA as SnackbarHostState
            // A null from cleanMessage falls back to the raw message. The message is cleared only
            // after the snackbar is dismissed.
            snackbarHostState.showSnackbar(ErrorMessages.cleanMessage(message) ?: message)
            // The clear reads the view model's flow after the snackbar closes, so other state set
            // meanwhile is preserved.
            val state = (capturedB as SavedClipsViewModel).uiStateFlow
            state.value = state.value.copy(message = null)
        }
        return Unit
    }

    companion object {
        /**
         * The two authenticator flags are combined bitwise. The same value feeds both the
         * capability check and the prompt, so the two stay consistent.
         */
        private const val UNLOCK_AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
