package androidx.room

import androidx.lifecycle.k0_2
import app.auth.Account
import app.clipboard.ClipboardPayload
import app.clipboard.ClipboardUiState
import app.clipboard.ClipboardViewModel
import app.clipboard.RichContent
import app.trust.ClipboardSnapshot
import app.ui.compose.DeviceViewModel
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.DeviceJoinOutcome
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.SendFailure
import com.pritabex.app.data.repository.ShareLinkRepository
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The members androidx.room.f_2 calls, under its names, done through the built view models and repositories.

fun ClipboardViewModel.isCurrentAccount(account: Account): Boolean = isCurrentOwner(account)

fun ClipboardViewModel.setState(state: ClipboardUiState) = postState(state)

/** The captured clip waiting to be sent, and its text bundle. */
val ClipboardViewModel.activePayload: ClipboardPayload? get() = pendingOffer?.clip?.payload

val ClipboardViewModel.activeSnapshot: ClipboardSnapshot? get() = (activePayload as? RichContent)?.bundle

/** The send asked for plain text without its formatting. */
var ClipboardViewModel.sendAsPlainText: Boolean
    get() = uiState.value.preparedPlainWithoutFormatting
    set(value) = uiState.update { it.copy(preparedPlainWithoutFormatting = value) }

fun ClipboardViewModel.updateSendJob(job: Any?) {
    pendingSend = job
}

/** Reports a contact send that failed, as ClipboardViewModel.sendToContact does; [message] replaces the default text. */
fun ClipboardViewModel.handleSendFailure(failure: SendFailure, message: String?) = uiState.update {
    it.copy(
        isContactTransferring = false,
        errorMessage = message ?: "Clipboard could not be sent to the contact. [${failure.reason}]",
        contactIdentityRepairPromptOpen = it.contactIdentityRepairPromptOpen || ClipboardViewModel.needsRepair(failure.reason),
    )
}

/** The recipients are loaded once this device's id is known (ClipboardViewModel.refreshDevices sets both). */
val ClipboardUiState.recipientsLoaded: Boolean get() = currentDeviceId != null

val ClipboardUiState.selectionLocked: Boolean get() = isPublishing

val ClipboardUiState.deliveryStatus: DeliveryStatus get() = sendStatus

val ClipboardUiState.recipients: List<Any?> get() = recipientDevices

val ClipboardUiState.selectedRecipients: Set<String> get() = selectedRecipientDeviceIds

/** ClipboardUiState.copy under the field names of androidx.room.f_2. */
@Suppress("UNCHECKED_CAST")
fun ClipboardUiState.copy(
    statusMessage: String? = this.statusMessage,
    errorMessage: String? = this.errorMessage,
    recipientsLoaded: Boolean = this.recipientsLoaded,
    recipients: List<Any?> = this.recipients,
    selectedRecipients: Set<String> = this.selectedRecipients,
    deliveryStatus: DeliveryStatus = this.deliveryStatus,
    deliveryResults: Map<String, DeliveryStatus> = recipientDeliveryStates,
    isRefreshingRecipients: Boolean = isPreparingRecipients,
    plainTextRequested: Boolean = preparedPlainWithoutFormatting,
    isSendingToContact: Boolean = isContactTransferring,
): ClipboardUiState = copy(
    statusMessage = statusMessage,
    errorMessage = errorMessage,
    currentDeviceId = if (recipientsLoaded) currentDeviceId ?: accountOwner?.device else null,
    recipientDevices = recipients as List<CachedDevice>,
    selectedRecipientDeviceIds = selectedRecipients,
    sendStatus = deliveryStatus,
    recipientDeliveryStates = deliveryResults,
    isPreparingRecipients = isRefreshingRecipients,
    preparedPlainWithoutFormatting = plainTextRequested,
    isContactTransferring = isSendingToContact,
)

/** Runs the suspend lambda [block] in [context], as kotlinx.coroutines' withContext runs it. */
@Suppress("UNCHECKED_CAST")
internal suspend fun withContext(context: CoroutineContext, block: k0_2): Any? =
    kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?)

/** Answers [request] for [owner]; [pairingCode] goes with an approval only, as DeviceViewModel.answerJoinRequest sends it. */
suspend fun DeviceRepository.respondToJoinRequest(request: PendingJoinRequest, allow: Boolean, owner: Account, pairingCode: String): DeviceJoinOutcome =
    resolveJoinRequest(request, allow, owner, pairingCode.takeIf { allow && it.isNotBlank() })

fun DeviceRepository.isActiveAccount(owner: Account): Boolean = isCurrentOwner(owner)

/** Refreshes this account's devices and their pending join requests. */
suspend fun DeviceRepository.refreshAll() = refreshCurrentDevices()

val DeviceViewModel.respondingRequest: MutableStateFlow<String?> get() = approvingRequestId

val DeviceViewModel.repository: DeviceRepository get() = deviceRepository

/** The answered request leaves the list as the devices and their requests are loaded again. */
suspend fun DeviceViewModel.dismissJoinRequest() = refresh()

val FilesViewModel.shareLinks: ShareLinkRepository get() = shareLinkRepository

/** The last [limit] share links of [account]; a failed listing gives none. */
suspend fun ShareLinkRepository.fetchRecent(limit: Int, account: Account): List<ShareLinkSummary> =
    listShareLinks(limit, account).getOrDefault(emptyList())

fun FilesViewModel.publishResult(scope: ActionScope, apply: () -> Unit) = finishRequest(scope, apply)

fun FilesViewModel.updateAction(scope: ActionScope, transform: (Boolean) -> Boolean) =
    releaseRequest(scope) { _refreshState.value = transform(_refreshState.value) }

/** Reads this device's inbox (the files) from the relay. */
suspend fun FileRepository.refreshFiles(force: Boolean) = refreshInbox(force, session.currentAuthSession())

/** Marks the sent files (the uploads) delivered once acknowledged. */
suspend fun FileRepository.refreshUploads() = refreshOutbox(session.currentAuthSession())

/** Publishes the cached inbox again, from which the downloads are listed. */
suspend fun FileRepository.refreshDownloads() {
    incomingFiles.value = loadPendingDownloads(session.currentAuthSession()).received
}
