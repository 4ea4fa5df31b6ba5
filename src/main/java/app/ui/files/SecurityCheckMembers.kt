package app.ui.files

import app.auth.Account
import app.auth.toSessionKey
import app.auth.validSession
import app.trust.ApprovalCrypto
import com.pritabex.app.R
import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.repository.FileEntry
import kotlinx.coroutines.launch
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.ManualTransferE2eRepository
import app.auth.EncryptedSessionStore

// The members the contact files security check (SecurityCheckSuspend, run by SyncRetryCoroutine for
// FilesViewModel.enableContactFiles) calls on the view model and the e2e repository.

/** Whether [request] still holds its slot ([FilesViewModel.isRequestCurrent]). */
internal fun FilesViewModel.hasPendingRequest(request: ActionScope): Boolean = isRequestCurrent(request)

/** The contact-key repairs this phone's key custody holds open. */
internal class RepairJobs(private val repository: ManualTransferE2eRepository) {
    /**
     * The repair [account]'s custody holds unfinished, or null. The custody is keyed by the relay's
     * origin and the participant, which is the account's user id unless the relay assigned another.
     */
    fun findActive(account: Account): FileEntry? =
        repository.custody.loadCommittedKeySet(ApprovalCrypto.canonicalOrigin(repository.tokens.serverUrl ?: ""), account.id).repair
            ?.let { FileEntry(account, it) }
}

internal val ManualTransferE2eRepository.repairJobs: RepairJobs get() = RepairJobs(this)

/** A send that has to wait: own devices of [account] wait for this account's approval. */
internal class SendApproval(
    val account: Account,
    val waiting: List<PendingJoinRequest>,
    val oneTimeFileId: String,
    val notify1To1: Boolean,
    val notifyUnverified: Boolean,
)

/** The approvals a send needs first: the join requests of the account's own devices. */
internal class SendApprovals(private val devices: DeviceRepository, private val tokens: EncryptedSessionStore) {
    /** Reloads [account]'s pending device join requests; null when none waits or [account] is no longer signed in. */
    suspend fun ensureSendApproval(
        account: Account,
        notify1To1: Boolean,
        notifyUnverified: Boolean,
        oneTimeFileId: String,
    ): SendApproval? {
        val session = tokens.validSession()?.takeIf { it.toSessionKey() == account } ?: return null
        devices.refreshPendingJoinRequests(session)
        val waiting = devices.pendingJoinRequests.value
        return if (waiting.isEmpty()) null else SendApproval(account, waiting, oneTimeFileId, notify1To1, notifyUnverified)
    }
}

internal val FilesViewModel.approvals: SendApprovals get() = SendApprovals(deviceRepository, tokenStore)

/** An unfinished repair blocks the setup: the tab asks to finish it and holds [review] for ReviewActionCallback. */
internal fun FilesViewModel.showRepairPrompt(review: FileEntry) {
    reviewDismissal.cancel(null)
    reviewState.value = review
    showMessage(appContext.getString(R.string.files_repair_finish_body))
}

/** Dismisses [review] unless another review took its place; a re-show cancels the pending dismissal. */
internal fun FilesViewModel.dismissReview(review: FileEntry) {
    reviewDismissal = viewModelScope.launch { reviewState.compareAndSet(review, null) }
}

/** Devices wait for approval before files can be sent: the tab says how many. */
internal fun FilesViewModel.showApproval(approval: SendApproval) {
    showMessage(appContext.resources.getQuantityString(R.plurals.pending_device_approval_banner, approval.waiting.size, approval.waiting.size))
}

/** The relay refused the sync until a device is approved, and devices wait: the tab says so. */
internal fun FilesViewModel.showDeviceApproval(approval: SendApproval) {
    showMessage(appContext.getString(R.string.files_contact_security_device_approval_needed))
}

/** The keys are synced: the account's contact files are set up. */
internal fun FilesViewModel.onSecurityReady() {
    showMessage(appContext.getString(R.string.files_own_security_enabled))
    setupOwner = currentIdentity()
}

/** The security check of [oneTimeFileId]'s setup as SyncRetryCoroutine builds it (its last argument is the continuation). */
internal fun FileSecurityCheck(
    viewModel: FilesViewModel,
    request: ActionScope,
    account: Account,
    oneTimeFileId: String,
    notify1To1: Boolean,
    notifyUnverified: Boolean,
    @Suppress("UNUSED_PARAMETER") next: Any?,
): suspend () -> Unit = SecurityCheckSuspend(viewModel, request, account, oneTimeFileId, notify1To1, notifyUnverified)

/** Runs [block] while [request]'s account is the signed-in one. */
internal suspend fun FilesViewModel.runWithLock(request: ActionScope, block: suspend () -> Unit) = runSuspendAction(request, block)

/** Releases [request]'s slot, then runs [onDone]. */
internal fun FilesViewModel.finishAction(request: ActionScope, onDone: () -> Unit) = releaseRequest(request, onDone)

/** A failed contact files setup, as SyncRetryCoroutine names it: [FilesDeferredAction] kind 0. */
internal typealias RetryFailureAction = FilesDeferredAction

/** The setup whose own keys are offered for review, kept as ContactSyncLambda keeps a refused request. */
internal var FilesViewModel.pendingSetupRequest: Any?
    get() = refusedRequest
    set(value) {
        refusedRequest = value
    }

/** Whether the own keys are offered for review ([FilesViewModel.keysDiffer]). */
internal val FilesViewModel.ownKeysReviewOffered get() = keysDiffer

/** Shows a setup problem and reports it under [code] when [report] is set ([FilesViewModel.showSentryError]). */
internal fun FilesViewModel.showOwnSecurityProblem(message: String, code: String?, report: Boolean) = showSentryError(message, code, report)

/**
 * The contact files setup's busy flag as enableContactFiles' slot sets it: [kind] 0 when the slot is
 * claimed raises it, 1 when it is released lowers it ([userInitiated] is passed by the first commit
 * and changes neither).
 */
internal fun SwipeDeleteBackground(@Suppress("UNUSED_PARAMETER") userInitiated: Boolean, viewModel: FilesViewModel, kind: Int): () -> Unit =
    { FilesActionLambda(viewModel, if (kind == 0) 8 else 23).invoke() }
