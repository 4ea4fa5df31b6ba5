package app.async

import app.auth.Account
import app.auth.ClipBodyResult
import app.auth.ClipBodySuccess
import app.auth.EncryptedSessionStore
import app.clipboard.ClipboardUiState
import app.clipboard.ClipboardViewModel
import app.contacts.InviteFailure
import app.ui.contacts.ContactInviteViewModel
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.repository.AccountDeviceScope
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.ManualBatch
import com.pritabex.app.data.repository.ManualTransferE2eRepository
import com.pritabex.app.data.repository.SavedClipStore
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.BatchTask
import com.pritabex.app.data.repository.ContactGrantDecision
import com.pritabex.app.data.repository.ContactGrantRequest
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.StagedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

// The members BackgroundTaskLambda's cases call, under the names the cases use, joined to the built ones.

// Cases 3 and 4: the manual-transfer session is the repository's account-device scope.
internal val ManualTransferE2eRepository.sessionStore: EncryptedSessionStore get() = tokens

/** Makes [account] the account the next load runs for: it must be the signed-in one. */
internal fun EncryptedSessionStore.setActiveAccount(account: Account) = requireIdentity(account)

internal suspend fun ManualTransferE2eRepository.loadSession(allowPendingApproval: Boolean): AccountDeviceScope =
    openScope(allowPendingApproval)

internal val AccountDeviceScope.account: Account get() = session

/** Publishes [scope]'s account as the active manual-transfer session. */
internal fun ManualTransferE2eRepository.publishSession(scope: AccountDeviceScope) {
    activeSessionFlow.value = scope.session
}

internal suspend fun ManualTransferE2eRepository.syncSession(scope: AccountDeviceScope, skipCustodyCheck: Boolean) =
    refreshState(scope, skipCustodyCheck)

internal fun ManualTransferE2eRepository.keysFor(scope: AccountDeviceScope): ContactClipboardLocalKeySet = localKeySet(scope)

internal suspend fun ManualTransferE2eRepository.sendOutboxItem(
    scope: AccountDeviceScope,
    keySet: ContactClipboardPublicKeySet,
    batch: ManualBatch,
    item: OutboxItem,
): Any? = prepareOutboxItem(scope, keySet, batch, item)

// Case 14: the clipboard screen's message and its open dialogs and sheets.
internal val ClipboardUiState.message: String? get() = errorMessage
internal val ClipboardUiState.isDialogVisible: Boolean get() = confirmDelete != null || contactIdentityRepairPromptOpen
internal val ClipboardUiState.isSheetVisible: Boolean get() = recipientPickerOpen || contactPickerOpen || selectedEvent != null
internal fun ClipboardUiState.copy(message: String?): ClipboardUiState = copy(errorMessage = message)
internal fun ClipboardViewModel.setUiState(state: ClipboardUiState) {
    uiState.value = state
}

// Case 15.
@Suppress("UNCHECKED_CAST")
internal fun ClipboardViewModel.updateForAccount(account: Account, updater: Any): Boolean =
    updateForOwner(account, updater as (ClipboardUiState) -> Any?)

// Case 16: the latest clip is fetched under the signed-in session.
internal val ClipboardRepository.database: EncryptedSessionStore get() = tokenStore

/** Runs [block] (a suspend lambda over the session's [Account]) under the current session; null when signed out. */
@Suppress("UNCHECKED_CAST")
internal suspend fun EncryptedSessionStore.transaction(block: Any): Any? =
    withCurrentSession(block as suspend (Account) -> Any?)

// Case 17: a nickname result is either shown as a failure or the contacts reload.
internal fun ContactInviteViewModel.handleResult(failure: InviteFailure?): Boolean {
    if (failure != null) return handleFailure(failure)
    launchObserver()
    return true
}

internal fun ContactInviteViewModel.showGenericError() {
    errorState.value = InviteFailure.Unexpected("nickname")
}

// Cases 18 to 24: the Files tab's request slots.
internal suspend fun FilesViewModel.runAction(scope: ActionScope, block: suspend (CoroutineScope) -> Unit) =
    FilesViewModel.runAction(this, scope, block)

/** Releases [scope]'s slot and runs [onDone] while it still held it. */
internal fun FilesViewModel.completeAction(scope: ActionScope, onDone: () -> Any?) = releaseRequest(scope) { onDone() }

/** Runs [update] while [scope] is still the current request. */
internal fun FilesViewModel.updateState(scope: ActionScope, update: () -> Any?) = finishRequest(scope) { update() }

internal val FilesViewModel.syncController: FileRepository get() = fileRepository
internal val FilesViewModel.contactClipboardRepository: FileRepository get() = fileRepository

/** The secure-share drafts the Files tab lists. */
internal val FilesViewModel.filesState: MutableStateFlow<List<Any>> get() = _pendingImports

// Cases 27 to 29: the saved clips' unlock and copy.
internal val SavedClipsViewModel.uiStateFlow: MutableStateFlow<SavedClipsUiState> get() = mutableUiState
internal val SavedClipsUiState.revealedBodies: Map<String, String> get() = revealed
internal val SavedClipsUiState.unlockRequested: Boolean get() = authPending
internal fun SavedClipsUiState.copy(unlockRequested: Boolean): SavedClipsUiState = copy(authPending = unlockRequested)
internal fun SavedClipStore.readBody(clip: SavedClip): ClipBodyResult = readClipBody(clip)
internal val ClipBodySuccess<*>.text: String get() = value as String

/** Holds [action] until the user has unlocked, as the view model's own protected actions do. */
@Suppress("UNCHECKED_CAST")
internal fun SavedClipsViewModel.Companion.requestUnlock(viewModel: SavedClipsViewModel, action: Any) =
    viewModel.setPendingAction(action as suspend () -> Unit)

// Case 12: a shared item's name is its file name.
internal val SecureShareImportMetadata.displayName: String? get() = fileName

/** Stages [tasks] in the outbox for one device as [BatchRepository.runBatchStaging] does, for [session] or the signed-in account. */
internal suspend fun BatchRepository.enqueue(tasks: List<BatchTask>, deviceId: String, deviceName: String?, session: Account?): Result<List<OutboxItem>> {
    val owner = session ?: tokenStore.currentIdentity() ?: return Result.failure(app.auth.ClipMismatchException())
    return runBatchStaging(tasks.map { task -> StagedFile(task.name, task.contentUri.orEmpty()) { task.open.invoke() } }, deviceId, deviceName, owner)
}

/** Declines [request] at the relay: 204 declined, 409 answered already, anything else failed. */
internal suspend fun FileRepository.requestGrant(request: ContactGrantRequest): ContactGrantDecision {
    val response = api.denyDeviceJoinRequest(request.joinRequestId, request.owner)
    return when {
        response.isSuccessful -> ContactGrantDecision.Declined
        response.code() == 409 -> ContactGrantDecision.AlreadyResolved
        else -> ContactGrantDecision.Failed
    }
}

/** Deletes a received file of [session] (case 23). */
internal suspend fun FileRepository.removeEntry(fileId: String, session: app.auth.AuthSessionSnapshot) = deleteInboxFile(fileId, session)
