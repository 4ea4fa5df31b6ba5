package app.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.Account
import app.auth.PendingAck
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.clipboard.codec.ClipboardCodec
import app.trust.ClipboardPolicy
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ContactClipboardKeyRepository
import com.pritabex.app.data.repository.ContactClipboardRepository
import com.pritabex.app.data.repository.ContactClipboardResult
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.ServiceSuccess
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The clipboard screen's view model: sends this phone's clipboard to own devices and shows their
 * delivery, shows the latest clip from another device as pending, copies it, and keeps the history.
 * State changes for an account are dropped once that account is no longer the signed-in one.
 */
@HiltViewModel
class ClipboardViewModel @Inject constructor(
    val clipboardRepository: ClipboardRepository,
    val deviceRepository: DeviceRepository,
    @JvmField val tokenStore: EncryptedSessionStore,
    val secureShareImportStore: SecureShareImportStore,
    val contactRepository: ContactsRepository,
    val contactClipboardSecurity: ContactClipboardKeyRepository,
    val contactClipboardTransfer: ContactClipboardRepository,
    @ApplicationContext context: Context,
) : ViewModel() {
    val appContext: Context = context.applicationContext
    val repository: ClipboardRepository get() = clipboardRepository
    @JvmField val uiState = MutableStateFlow(ClipboardUiState(accountOwner = tokenStore.currentIdentity()))

    @JvmField var transferStatus = ClipboardPollHealth(0, false)
    @JvmField var lastAttemptTime = 0L
    @JvmField var retryCount = 0
    @JvmField var sequence = 0L
    @JvmField var generation = 0L
    @JvmField var pendingClipboard: PendingClipboard? = null
    @JvmField var pendingSession: AccountPresentation? = null
    @JvmField var pendingRequestId: String? = null
    @JvmField var pendingSourceDeviceId: String? = null
    @JvmField var pendingRecipientOwnerGeneration: Long? = null
    /** The item ClipboardActionLambda kind 5 hands out once, and a send still waiting (kinds 8 and 11 drop it). */
    @JvmField var pendingState: ClipboardItem? = null
    @JvmField var pendingSend: Any? = null
    /** A captured clip offered instead of sent inline (androidx.lifecycle.k0_2's capture), and the id it is offered under. */
    @JvmField var pendingOffer: clipboard.PendingOffer? = null
    @JvmField var offerId: String? = null

    /** Kind 8: a change of the signed-in account resets the send and poll bookkeeping; kind 4 runs it once more when this view model ends. */
    @JvmField val tokenListener = ClipboardActionLambda(this, 8)

    init {
        @Suppress("UNCHECKED_CAST")
        tokenStore.addListener(tokenListener as () -> Unit)
    }

    override fun onCleared() {
        ClipboardActionLambda(this, 4).invoke()
    }

    fun postState(state: ClipboardUiState) {
        uiState.value = state
    }

    fun pushState(state: ClipboardUiState) = postState(state)

    fun clearSendIssue() = uiState.update { it.copy(sendIssue = null) }

    fun showError(message: String) = uiState.update { it.copy(errorMessage = message) }

    fun isCurrentOwner(owner: Account): Boolean = tokenStore.isIdentityCurrent(owner)

    /** Applies [updater] under the store lock while [owner] is signed in; false when it is not. */
    fun updateForOwner(owner: Account, updater: (ClipboardUiState) -> Any?): Boolean =
        tokenStore.runLocked {
            if (isCurrentOwner(owner)) {
                uiState.update { updater(it) as ClipboardUiState }
                true
            } else {
                false
            }
        }

    fun runForAccount(account: Account, action: () -> Unit): Boolean =
        tokenStore.runLocked {
            if (isCurrentOwner(account)) {
                action()
                true
            } else {
                false
            }
        }

    /** Runs [action] while [owner] is signed in; false when it is not (DeferredTask kind 21 then releases its image). */
    fun runForOwner(owner: Account, action: () -> Any?): Boolean = runForAccount(owner) { action() }

    /**
     * A recent clip picked from the history: [action] runs while the clip [id] is still listed for
     * the signed-in owner; false when it is not.
     */
    fun selectRecent(id: Long, action: () -> Any?): Boolean {
        val state = uiState.value
        val owner = state.accountOwner ?: return false
        if (state.recentItems.none { it.id == id }) return false
        return runForOwner(owner, action)
    }

    /** Shows [message] as the error while [owner] is signed in (DeferredTask kind 21). */
    fun reportError(owner: Account, message: String) {
        updateForOwner(owner) { it.copy(errorMessage = message) }
    }

    /** Loads the own devices; the enabled ones other than this phone become the recipients, online ones first. */
    fun refreshDevices() {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch {
            uiState.update { it.copy(isPreparingRecipients = true) }
            try {
                deviceRepository.refreshCurrentDevices()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateForOwner(owner) { it.copy(errorMessage = e.message) }
            }
            val devices = deviceRepository.devices.value
            updateForOwner(owner) { state ->
                val recipients = devices.filter { !it.isRevoked && !it.isCurrentDevice && it.clipboardEnabled }.sortedWith(CachedDeviceOnlineComparator())
                state.copy(
                    isPreparingRecipients = false,
                    knownDevices = devices,
                    recipientDevices = recipients,
                    currentDeviceId = owner.device,
                    // Else the devices the last send went to (recordRecentSend), else every recipient.
                    selectedRecipientDeviceIds = state.selectedRecipientDeviceIds
                        .ifEmpty { deviceRepository.selectedDeviceIds.value.filterTo(linkedSetOf()) { id -> recipients.any { it.deviceId == id } } }
                        .ifEmpty { recipients.mapTo(linkedSetOf()) { it.deviceId } },
                )
            }
        }
    }

    /** Opens the recipient picker on the remembered choice of devices. */
    fun openRecipientPicker() {
        refreshDevices()
        // The picker starts a new send: the last send's delivery is cleared, as the first recipient load does (androidx/room/f_2).
        uiState.update { it.copy(recipientPickerOpen = true, sendStatus = DeliveryStatus.Idle, recipientDeliveryStates = emptyMap()) }
    }

    fun toggleRecipient(device: com.pritabex.app.data.db.CachedDevice) = uiState.update {
        val ids = it.selectedRecipientDeviceIds
        it.copy(selectedRecipientDeviceIds = if (device.deviceId in ids) ids - device.deviceId else ids + device.deviceId)
    }

    /** Sends this phone's clipboard to the selected devices, as plain text without its formatting when [withoutFormatting] (ClipboardActionLambda kinds 0 and 1). */
    fun sendItem(withoutFormatting: Boolean) {
        uiState.update { it.copy(preparedPlainWithoutFormatting = withoutFormatting) }
        send(appContext)
    }

    /**
     * Captures what is on the system clipboard (text, text with its formatting unless the user
     * chose plain text, or an image as PNG) and sends it to the selected devices through
     * [SendClipboardCoroutine].
     */
    fun send(context: Context) {
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
        val owner = tokenStore.currentIdentity() ?: return
        val state = uiState.value
        if (!canSend(state)) return
        val recipients = state.selectedRecipientDeviceIds
        if (clip == null || clip.itemCount == 0) {
            showError(appContext.getString(R.string.clipboard_nothing_to_send))
            return
        }
        val item = clip.getItemAt(0)
        val imageUri = item.uri?.takeIf { clip.description.hasMimeType("image/*") }
        uiState.update {
            it.copy(
                isPublishing = true, errorMessage = null, sendIssue = null, sendStatus = DeliveryStatus.Sending,
                recipientDeliveryStates = recipients.associateWith { DeliveryStatus.Sending },
            )
        }
        viewModelScope.launch {
            val payload = try {
                if (imageUri != null) {
                    updateForOwner(owner) { it.copy(isPreparingImage = true) }
                    // Images travel as PNG; another image type is re-encoded off the main thread.
                    val png = withContext(Dispatchers.IO) {
                        val raw = context.contentResolver.openInputStream(imageUri)!!.use { it.readBytes() }
                        if (clip.description.hasMimeType("image/png")) raw else ByteArrayOutputStream().also {
                            BitmapFactory.decodeByteArray(raw, 0, raw.size).compress(Bitmap.CompressFormat.PNG, 100, it)
                        }.toByteArray()
                    }
                    updateForOwner(owner) { it.copy(isPreparingImage = false) }
                    ImageContent(png)
                } else {
                    val text = item.coerceToText(context).toString()
                    val html = item.htmlText?.takeUnless { state.preparedPlainWithoutFormatting }
                    if (html == null) TextValue(text) else RichContent(ClipboardCodec.createBundle(text, html))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateForOwner(owner) {
                    it.copy(
                        isPublishing = false, isPreparingImage = false, sendStatus = DeliveryStatus.Failed,
                        recipientDeliveryStates = recipients.associateWith { DeliveryStatus.Failed },
                        errorMessage = e.message ?: appContext.getString(R.string.clipboard_nothing_to_send),
                    )
                }
                return@launch
            }
            SendClipboardCoroutine(this@ClipboardViewModel, owner, recipients, payload, UUID.randomUUID().toString(), Ref.BooleanRef())(this)
        }
    }

    /** Sends again the copy receipts this phone still holds for the signed-in account (they wait until the relay has them). */
    fun retryPending() {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch { clipboardRepository.replayPendingAcks(owner) }
    }

    /**
     * One poll for the latest clip from another device (RefreshClipboardLambda). A new clip becomes
     * the pending one and the cursor only moves forward; three failures in a row pause polling
     * until a poll succeeds.
     */
    fun refreshLatest() {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch { RefreshClipboardLambda(this@ClipboardViewModel, owner, uiState.value.lastCursor).invoke() }
    }

    /**
     * After a good poll, at most once in 15 s (ClipboardActionLambda kind 6): the screen's snapshot
     * (history, devices, contacts and the contacts' offers) is loaded again (SessionSuspendLambda).
     */
    fun startSessionSync() {
        val owner = tokenStore.runLocked(ClipboardActionLambda(this, 6)) as Account? ?: return
        viewModelScope.launch { SessionSuspendLambda(this@ClipboardViewModel, owner).invoke(this) }
    }

    /** Copies the pending clip to this phone's clipboard and tells the sender it was applied. */
    fun copyPending(context: Context) {
        val owner = tokenStore.currentIdentity() ?: return
        val event = uiState.value.pendingEvent ?: return
        writeClipboard(
            context, this, owner, event.id, event.contentType, event.text, event.richHtml, event.payloadBase64,
            event.encrypted, event.isRich, acknowledgeDelivery = true,
        )
    }

    /** Loads the recent history of the signed-in account; a failed load keeps the list and says so. */
    fun refreshClipboardHistory() {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch {
            val history = try {
                clipboardRepository.loadRecentStrict(10, owner)
            } catch (e: ClipMismatchException) {
                return@launch
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The clips already listed stay while the history is loaded again.
                updateForOwner(owner) { it.copy(errorMessage = "Could not refresh clipboard", historyHealth = Restoring(it.recentItems.size)) }
                return@launch
            }
            // The secure-share drafts, listed as the Files tab's refresh lists them (RecentClipboardItem2 shows text and images).
            // A draft discarded while the store was being listed stays gone.
            val imports = withContext(Dispatchers.IO) { secureShareImportStore.listAllMetadata() }.filter { it.importId !in discardedImports }
            updateForOwner(owner) {
                it.copy(
                    accountOwner = owner, recentItems = history.events, recentApplies = history.applies, secureShareImports = imports,
                    historyHealth = historyLockState(history.events),
                )
            }
        }
    }

    /** Deletes [event] from the history; the item leaves the list only once the server removed it. */
    fun removeRecentEvent(event: ClipboardRecentEvent, owner: Account) {
        if (!isCurrentOwner(owner)) return
        viewModelScope.launch {
            val removed = clipboardRepository.removeRecent(event.id, owner)
            updateForOwner(owner, androidx.compose.foundation.text.input.internal.t(removed, event, 3)::invoke)
        }
    }

    /** Loads the clipboard offers that contacts sent to this account. */
    fun refreshContactClipboard() {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch {
            val page = contactClipboardSecurity.loadAllOffers(true, 20)
            val offers = (page as? ServiceSuccess<*>)?.let { (it.value as ContactClipboardOfferPageResponse).items.orEmpty() }
            // Offers this phone copied whose receipt the contact hasn't got, and those whose copy has an unknown end.
            val waiting = offers.orEmpty().filter { it.state == "pending" }
            val copied = contactClipboardTransfer.collectApplied(waiting)
            val unknown = contactClipboardTransfer.collectWritten(waiting)
            updateForOwner(owner) {
                if (offers != null) {
                    it.copy(
                        contactClipboardOffers = offers, contactClipboardListUnavailable = false,
                        pendingContactAckOfferIds = copied, contactApplyUnknownOfferIds = unknown,
                    )
                } else {
                    it.copy(contactClipboardListUnavailable = true)
                }
            }
        }
    }

    /** The contact's offer whose copy the clipboard tab runs now (through ClipboardSendEffect), if any. */
    val offerApply = MutableStateFlow<OfferApplyRequest?>(null)

    /** Copies a contact's offer to the system clipboard; [trust] accepts the contact's key set on first use. */
    fun copyOffer(context: Context, offer: ContactClipboardOfferResponse, trust: Boolean) {
        val owner = tokenStore.currentIdentity() ?: return
        offerApply.value = OfferApplyRequest(offer, owner, trust)
    }

    /** Marks [owner]'s offer copy as running; its end also ends the request. */
    fun setOfferInProgress(owner: Account, inProgress: Boolean) {
        updateForOwner(owner) { it.copy(isContactTransferring = inProgress, errorMessage = if (inProgress) null else it.errorMessage) }
        if (!inProgress) offerApply.update { request -> request?.takeIf { it.owner != owner } }
    }

    suspend fun acceptContactClipboardOffer(
        offer: ContactClipboardOfferResponse,
        clipboardManager: ClipboardManager,
        plainFallback: Boolean,
        policy: ClipboardPolicy,
        context: Context,
    ): Any? = ApplyOfferLauncher(this, offer, clipboardManager, plainFallback, policy, context).invoke()

    fun onContactOfferAccepted(offer: ContactClipboardOfferResponse, context: Context, owner: Account): (Any?) -> Unit =
        ClipboardResultHandler(offer, context, this, owner)

    fun onContactOfferFailed(context: Context, owner: Account, offer: ContactClipboardOfferResponse): (Any?) -> Unit =
        ClipboardResultHandler(context, this, owner, offer)

    /**
     * A copy cut short: what the journal write reached by then ([policy]'s lock state) is shown, and
     * nothing when it never wrote. A finished one leaves the list; a saved one awaits its receipt
     * (`a_2` kind 3).
     */
    fun onContactOfferBlocked(policy: ClipboardPolicy, offer: ContactClipboardOfferResponse, context: Context, owner: Account): (Any?) -> Unit = {
        androidx.compose.foundation.text.input.internal.a_2(policy, offer, context, this, owner, 3).invoke(it)
    }

    /** Declines a contact's offer; it leaves the inbox once the server has it declined. */
    fun declineContactClipboardOffer(offer: ContactClipboardOfferResponse) {
        val owner = tokenStore.currentIdentity() ?: return
        viewModelScope.launch {
            when (val result = contactClipboardTransfer.declineOffer(offer)) {
                is ServiceSuccess<*> -> updateForOwner(owner) {
                    it.copy(contactClipboardOffers = it.contactClipboardOffers.filterNot { o -> o.offerId == offer.offerId })
                }
                is FailureResult -> applyTransferFailure(ContactClipboardResult.Pending(result.code, result.retryable), owner)
            }
        }
    }

    fun applyTransferFailure(failure: ContactClipboardResult.Pending, owner: Account) {
        updateForOwner(owner) {
            it.copy(
                errorMessage = "The contact clipboard item could not be handled. [${failure.reasonCode}]",
                contactIdentityRepairPromptOpen = it.contactIdentityRepairPromptOpen || needsRepair(failure.reasonCode),
            )
        }
    }

    private val discardedImports = mutableSetOf<String>()

    fun deleteSecureShareImport(metadata: SecureShareImportMetadata) {
        discardedImports += metadata.importId
        // The files go on IO (ActionSuspendLambda case 0) before the draft leaves the list.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { ActionSuspendLambda(0, null, this@ClipboardViewModel, metadata).invoke(this) }
            uiState.update { it.copy(secureShareImports = it.secureShareImports - metadata) }
        }
    }

    /** Opens the contact picker with this account's contacts; the chosen one gets the clipboard. */
    fun sendContactClipboard(context: Context) {
        val owner = tokenStore.currentIdentity() ?: return
        uiState.update { it.copy(contactPickerOpen = true) }
        viewModelScope.launch {
            contactRepository.refreshContacts(java.time.Instant.now().toString())
            val contacts = contactRepository.observeContacts()
            updateForOwner(owner) { it.copy(contactRecipients = contacts) }
        }
    }

    fun selectContact(contactId: String?) = uiState.update { it.copy(selectedContactId = contactId) }

    /** Seals the captured [clip] for the selected contact and sends it as an offer. */
    suspend fun sendToContact(owner: Account, generation: Long, context: Context, clip: ClipData?) {
        val contact = uiState.value.contactRecipients.firstOrNull { it.id == uiState.value.selectedContactId }
        val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        val result = try {
            // The contact's key set is looked up (and trusted on first use) before anything is sealed for it.
            val security = contact?.let { coroutineScope { LoadQueryLambda(this@ClipboardViewModel, it.id, 1).invoke(this) } }
            if (contact == null || item == null) {
                null
            } else if (security is ContactClipboardResult.Pending) {
                FailureResult(security.reasonCode, security.retryable)
            } else {
                contactClipboardTransfer.createContactClipboardOffer(
                    owner, contact.id, ClipboardCodec.createBundle(item.coerceToText(context).toString(), item.htmlText),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FailureResult("network_unavailable", true)
        }
        // A later tap started a newer send; that one reports.
        if (generation != this.generation) return
        updateForOwner(owner) {
            when (result) {
                is ServiceSuccess<*> -> it.copy(
                    isContactTransferring = false, contactPickerOpen = false,
                    statusMessage = appContext.getString(R.string.clipboard_sent_to_device, contact!!.displayName),
                )
                is FailureResult -> it.copy(
                    isContactTransferring = false, errorMessage = "Clipboard could not be sent to the contact. [${result.code}]",
                    contactIdentityRepairPromptOpen = it.contactIdentityRepairPromptOpen || needsRepair(result.code),
                )
                null -> it.copy(isContactTransferring = false, errorMessage = appContext.getString(R.string.clipboard_nothing_to_send))
            }
        }
    }

    /** Repairs this account's contact key set after the user confirmed it. */
    fun repairContactIdentity() {
        val owner = tokenStore.currentIdentity() ?: return
        uiState.update { it.copy(isLoading = true, contactIdentityRepairPromptOpen = false) }
        viewModelScope.launch { runContactRepair(owner) }
    }

    companion object {
        /** This phone's contact key set no longer matches the account's: the user is offered a repair. */
        fun needsRepair(code: String) = code == "local_keyset_mismatch"

        /** An offer still asks for the user: not dismissed, pending, or copied with its result not yet told. */
        fun isOfferVisible(
            state: String,
            offerId: String,
            pendingAckOfferIds: Set<String>,
            applyUnknownOfferIds: Set<String>,
            dismissedOfferIds: Set<String>,
        ): Boolean =
            offerId !in dismissedOfferIds &&
                (state == "pending" || offerId in pendingAckOfferIds || offerId in applyUnknownOfferIds)

        /** A send needs at least one selected device and no send or preparation under way. */
        @JvmStatic
        fun canSend(state: ClipboardUiState): Boolean =
            state.selectedRecipientDeviceIds.isNotEmpty() && !isBusy(state)
    }

    // The contact-offers refresh request (ContactOfferAction): each start takes the next generation;
    // its time is the session-sync throttle's, and the loaded account is the presented session's owner.
    @JvmField var contactOffersGeneration = 0L
    /** The active refresh is the pending load: DeferredTask kind 27 applies only its updates; ClipboardActionLambda kinds 8 and 11 drop it. */
    var activeContactOffersRequest: ContactOffersRequest?
        get() = pendingSend as? ContactOffersRequest
        set(value) { pendingSend = value }
    var lastContactOffersRefreshAt: Long
        get() = sequence
        set(value) { sequence = value }
    val loadedAccount: Account? get() = pendingSession?.owner

    fun publishState(state: ClipboardUiState) = postState(state)

    fun applyForAccount(account: Account, updater: (ClipboardUiState) -> Any?): Boolean = updateForOwner(account, updater)

    /** The text a contact send holds until it is confirmed; androidx.room.f_2 clears it on success. */
    @JvmField var pendingSendText: String? = null
}

fun isBusy(state: ClipboardUiState): Boolean =
    state.isPublishing || state.isPreparingImage || state.isPreparingRecipients || state.isContactTransferring

/**
 * Puts a clip on the system clipboard: text (with its sanitized HTML when the clip is rich) or a
 * PNG. With [acknowledgeDelivery] the device that sent the pending clip is told it was applied.
 */
fun writeClipboard(
    context: Context,
    controller: ClipboardViewModel,
    owner: Account,
    id: Long,
    contentType: String?,
    text: String?,
    sanitizedHtml: String?,
    payloadBase64: String?,
    encrypted: Boolean,
    richFormatExpected: Boolean,
    acknowledgeDelivery: Boolean,
) {
    val sourceDeviceId = controller.uiState.value.pendingEvent?.takeIf { it.id == id }?.originDeviceId
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val rich = richFormatExpected && !sanitizedHtml.isNullOrBlank()
    if (contentType == "image/png" && payloadBase64 != null) {
        app.auth.ClipboardImages.copyToClipboard(context, app.auth.ClipboardImages.stageImage(context, id, java.util.Base64.getDecoder().decode(payloadBase64)))
    } else {
        val body = text ?: return controller.showError("Clipboard item has no text")
        manager.setPrimaryClip(if (rich) ClipData.newHtmlText("text", body, sanitizedHtml) else ClipData.newPlainText("text", body))
    }
    val appliedFormat = if (rich) "rich" else "plain"
    if (acknowledgeDelivery && sourceDeviceId != null) {
        // The copy shows as done once the sender was told (sendClipboardCoroutine mode 0); a refused
        // ack stays queued and goes again with the next poll, and the clip stays pending till then.
        controller.clipboardRepository.tokenStore.queueClipboardAck(
            owner, PendingAck(owner.id, owner.device, id, sourceDeviceId.trim(), owner.relay, appliedFormat),
        )
        controller.viewModelScope.launch {
            sendClipboardCoroutine(0, controller, owner, id, sourceDeviceId, appliedFormat, richFormatExpected)
        }
    } else {
        controller.updateForOwner(owner) {
            it.copy(copySuccess = true, copyAppliedFormat = appliedFormat).dropStaleLatest(id)
        }
    }
}

/** The contact-clipboard side of the screen is served by the same view model. */
typealias ContactClipboardViewModel = ClipboardViewModel

/** A contact-offers refresh: the account it runs for and its generation. */
typealias ContactOffersRequest = RecentLoad
