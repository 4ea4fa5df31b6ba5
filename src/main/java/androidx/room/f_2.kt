/*
 * Bundles four suspend actions into one function object that dispatches on caseIndex: loading or
 * refreshing clipboard recipients, sending a clipboard snapshot to a contact, answering a device
 * join request, and refreshing the files screen. Each secondary constructor packs its view model
 * and inputs into the six shared slots in a fixed order, and invoke casts them back, so what a
 * slot holds depends on the case. Blocking work runs through withContext on Dispatchers.IO. After
 * a suspension the account is usually checked again, so results that arrive after an account
 * switch are dropped. invoke returns Unit whenever it completes.
 */
package androidx.room

import app.auth.Account
import app.clipboard.RichContent
import capture.HeldClip
import androidx.lifecycle.k0_2
import app.trust.ClipboardSnapshot
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.AlreadyHandledOutcome
import com.pritabex.app.data.repository.ContactSendFailure
import com.pritabex.app.data.repository.ContactSendResult
import com.pritabex.app.data.repository.ContactSendSuccess
import com.pritabex.app.data.repository.DecisionAppliedOutcome
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.EncryptedReadyOutcome
import com.pritabex.app.data.repository.FailedOutcome
import contacts.ClipboardPayload
import app.clipboard.ContactClipboardViewModel
import contacts.ContactIoTask
import app.ui.compose.DeviceViewModel
import app.ui.files.ActionScope
import files.FilesListTask
import files.FilesStateTransform
import files.FilesViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import recipients.RecipientSelection
import transfers.FilesResultApplier

/**
 * Suspend actions shared by several screens; [caseIndex] selects which one runs.
 */
@Suppress("UNCHECKED_CAST")
class f_2 private constructor(
    val caseIndex: Int,
    val owner: Any?,
    val target: Any?,
    val allow: Boolean,
    val extra: Any?,
    val argument: Any?,
) : suspend (Any?) -> Any? {

    /**
     * caseIndex is passed through unchanged: invoke reads expected as a ClipboardPayload and value
     * as a device id when it is 1, and as a ClipboardSnapshot and a contact id when it is 2.
     */
    constructor(
        viewModel: ContactClipboardViewModel,
        account: Account,
        expected: Any?,
        allow: Boolean,
        value: String,
        caseIndex: Int,
    ) : this(caseIndex, viewModel, account, allow, expected, value)

    /**
     * Fixes caseIndex to 3; the request goes in target, the account in extra and the device id in
     * argument, which is handed to respondToJoinRequest.
     */
    constructor(
        viewModel: DeviceViewModel,
        request: PendingJoinRequest,
        allow: Boolean,
        account: Account,
        deviceId: String,
    ) : this(3, viewModel, request, allow, account, deviceId)

    /**
     * Fixes caseIndex to 4 and leaves owner null; the view model sits in target, force in allow
     * (passed to refreshFiles), the account in extra and the optional scope in argument.
     */
    constructor(
        viewModel: FilesViewModel,
        force: Boolean,
        account: Account,
        scope: ActionScope?,
    ) : this(4, null, viewModel, force, account, scope)

    /**
     * The receiver is never read; every input comes from the constructor slots.
     */
    override suspend fun invoke(receiver: Any?): Any? {
        when (caseIndex) {
            1 -> {
                val account = target as Account
                val deviceId = argument as String
                val viewModel = owner as ContactClipboardViewModel
                val uiState = viewModel.uiState
                try {
                    // ContactIoTask mode 0 runs on the IO dispatcher and must yield the recipient
                    // list paired with the reachable set; any other result fails the cast and
                    // lands in the general catch below.
                    val (recipients, reachable) = withContext(
                        Dispatchers.IO,
                        ContactIoTask(viewModel, deviceId, null, 0),
                    ) as Pair<List<Any?>, Set<Any?>>
                    // Results are applied only if the account is still current and the payload
                    // this load started for is still the active one, compared by identity, so a
                    // stale load cannot overwrite a newer clipboard's state.
                    if (viewModel.isCurrentAccount(account) && viewModel.activePayload === extra as ClipboardPayload) {
                        if (!allow) {
                            // First load: take the fetched recipients as they are.
                            viewModel.setState(
                                uiState.value.copy(
                                    statusMessage = null,
                                    recipientsLoaded = true,
                                    recipients = recipients,
                                    selectedRecipients = RecipientSelection.initialSelection(reachable, recipients, deviceId),
                                    deliveryStatus = DeliveryStatus.Idle,
                                    deliveryResults = emptyMap(),
                                ),
                            )
                        } else {
                            // Background refresh: only merge while nothing is in progress.
                            val current = uiState.value
                            // If the user has locked the selection, or a delivery is not Idle, the
                            // refreshed list is dropped and the state stays as it was.
                            if (current.recipientsLoaded && !current.selectionLocked && current.deliveryStatus == DeliveryStatus.Idle) {
                                viewModel.setState(
                                    current.copy(
                                        recipients = recipients,
                                        selectedRecipients = RecipientSelection.mergeSelection(
                                            current.selectedRecipients,
                                            current.recipients,
                                            recipients,
                                            reachable,
                                            deviceId,
                                        ),
                                    ),
                                )
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown ahead of the general catch so a cancelled load stops instead of
                    // being reported as a connection error.
                    throw e
                } catch (e: Exception) {
                    // Only a first load shows the error; a failed background refresh leaves the
                    // current list and messages unchanged.
                    if (viewModel.isCurrentAccount(account) && !allow) {
                        viewModel.setState(
                            uiState.value.copy(
                                statusMessage = "Could not load recipient devices. Check the connection and retry. [recipients_unavailable]",
                                errorMessage = "Could not load recipient devices. Check the connection and retry. [recipients_unavailable]",
                            ),
                        )
                    }
                } finally {
                    // Cleared for a first load even after a failure or an account switch; a
                    // background refresh does not touch the flag.
                    if (!allow) {
                        viewModel.setState(uiState.value.copy(isRefreshingRecipients = false))
                    }
                }
            }
            2 -> return runAction()
            3 -> {
                val request = target as PendingJoinRequest
                val account = extra as Account
                val viewModel = owner as DeviceViewModel
                val respondingRequest = viewModel.respondingRequest
                val repository = viewModel.repository
                val statusMessage = viewModel.statusMessage
                val outcome = try {
                    // respondingRequest is cleared in finally so the pending state ends even if
                    // this call throws, though only while the account is still active; the
                    // exception itself still propagates out of invoke.
                    viewModel.repository.respondToJoinRequest(request, allow, account, argument as String)
                } finally {
                    if (repository.isActiveAccount(account)) {
                        respondingRequest.value = null
                    }
                }
                // A response that finishes after an account switch changes no message and
                // dismisses nothing.
                if (!repository.isActiveAccount(account)) {
                    return Unit
                }
                when (outcome) {
                    EncryptedReadyOutcome -> {
                        statusMessage.value = "Encrypted keys are ready. Compare the code on the joining device."
                        viewModel.dismissJoinRequest()
                    }
                    DecisionAppliedOutcome -> {
                        statusMessage.value = if (allow) {
                            "${request.joiningDeviceName} allowed"
                        } else {
                            "${request.joiningDeviceName} denied"
                        }
                        viewModel.dismissJoinRequest()
                    }
                    AlreadyHandledOutcome -> {
                        statusMessage.value = "This device request was already handled"
                        viewModel.dismissJoinRequest()
                    }
                    is FailedOutcome -> {
                        // A null or blank failure message falls back to generic text, so a
                        // FailedOutcome with message "  " and allow false shows "Could not deny
                        // this device"; unlike the other outcomes, the request is not dismissed.
                        statusMessage.value = outcome.message?.takeIf { !it.isBlank() }
                            ?: "Could not ${if (allow) "allow" else "deny"} this device"
                    }
                    else -> Unit
                }
            }
            else -> {
                // Case 4, and any index not matched above, lands here.
                val scope = argument as ActionScope?
                val viewModel = target as FilesViewModel
                val fileRepository = viewModel.fileRepository
                try {
                    // The refreshes run one after another in this order; if any throws, the later
                    // ones and the publishing are skipped while the finally block still runs.
                    fileRepository.refreshFiles(allow)
                    fileRepository.refreshUploads()
                    fileRepository.refreshDownloads()
                    viewModel.deviceRepository.refreshAll()
                    // FilesListTask mode 1 runs on the IO dispatcher and its result is read as a
                    // list; fetchRecent is then called with a count of 50 and the account.
                    val files = withContext(Dispatchers.IO, FilesListTask(viewModel, null, 1)) as List<Any?>
                    val recent = viewModel.shareLinks.fetchRecent(50, extra as Account)
                    // Without a scope the data is loaded but nothing is published.
                    if (scope != null) {
                        viewModel.publishResult(scope, FilesResultApplier(viewModel, files, recent, 5))
                    }
                } finally {
                    if (scope != null) {
                        // FilesStateTransform(7) is applied to the scope's action state on success
                        // and failure alike.
                        viewModel.updateAction(scope, FilesStateTransform(7))
                    }
                }
            }
        }
        return Unit
    }

    /**
     * Sends the held clipboard snapshot to one contact. The account and the snapshot's identity
     * are checked before work starts and again after the optional pre-check. After the send only
     * the account is checked, and the isSendingToContact flag is cleared on every exit.
     */
    private suspend fun runAction(): Any? {
        val account = target as Account
        val viewModel = owner as ContactClipboardViewModel
        val snapshot = extra as ClipboardSnapshot
        val contactId = argument as String
        try {
            if (!viewModel.isCurrentAccount(account) || viewModel.activeSnapshot !== snapshot) {
                return Unit
            }
            // With allow false the pre-check is skipped and the send goes straight ahead.
            if (allow) {
                // Check the contact first; stop on a failure.
                val check = withContext(Dispatchers.IO, ContactIoTask(viewModel, contactId, null, 1)) as ContactSendResult
                if (!viewModel.isCurrentAccount(account)) {
                    return Unit
                }
                if (check is ContactSendFailure) {
                    viewModel.handleSendFailure(check, null)
                    return Unit
                }
            }
            // Checked again because the pre-check suspended, and the active snapshot may have been
            // replaced meanwhile.
            if (!viewModel.isCurrentAccount(account) || viewModel.activeSnapshot !== snapshot) {
                return Unit
            }
            // The snapshot is wrapped in RichContent and HeldClip and passed with the contact id
            // on the IO dispatcher; the result must be a ContactSendResult or the cast throws into
            // the general catch.
            val result = withContext(
                Dispatchers.IO,
                k0_2(viewModel, account, HeldClip(RichContent(snapshot)), contactId, null, 11),
            ) as ContactSendResult
            // Only the account is checked here, so a result for a snapshot that was replaced
            // during the send is still reported.
            if (!viewModel.isCurrentAccount(account)) {
                return Unit
            }
            when (result) {
                is ContactSendSuccess -> {
                    // sendAsPlainText is read before it is reset so the message matches the mode
                    // this send used.
                    val plainText = viewModel.sendAsPlainText
                    viewModel.updateSendJob(null)
                    viewModel.sendAsPlainText = false
                    viewModel.pendingSendText = null
                    viewModel.setState(
                        viewModel.uiState.value.copy(
                            statusMessage = if (plainText) {
                                "Plain text sent to the selected contact without formatting"
                            } else {
                                "Clipboard sent to the selected contact"
                            },
                            plainTextRequested = false,
                        ),
                    )
                }
                is ContactSendFailure -> viewModel.handleSendFailure(result, null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unexpected failure is reported only while the account is still current, since the
            // send's outcome is unknown.
            if (viewModel.isCurrentAccount(account)) {
                viewModel.setState(
                    viewModel.uiState.value.copy(
                        statusMessage = "Contact sending could not be confirmed. Refresh and retry. [contact_send_unconfirmed]",
                        errorMessage = "Contact sending could not be confirmed. Refresh and retry. [contact_send_unconfirmed]",
                    ),
                )
            }
        } finally {
            // Runs after early returns and account switches too, unlike the other state updates,
            // so the sending flag does not stay set after any of those exits.
            viewModel.setState(viewModel.uiState.value.copy(isSendingToContact = false))
        }
        return Unit
    }
}
