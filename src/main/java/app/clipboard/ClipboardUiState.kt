package app.clipboard

import app.auth.Account
import app.contacts.Contact
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.SecureShareImportMetadata

/**
 * UI state for the clipboard screen.
 */
data class ClipboardUiState(
    val isLoading: Boolean = false,
    val accountOwner: Account? = null,
    val recentItems: List<ClipboardRecentEvent> = emptyList(),
    val recentApplies: List<ClipboardRecentApply> = emptyList(),
    val pendingEvent: ClipboardLatestResponse? = null,
    @JvmField val lastCursor: Long? = null,
    val errorMessage: String? = null,
    val publishSuccess: Boolean = false,
    val sentNotice: ClipboardSentNotice? = null,
    val publishPlainTextFallback: Boolean = false,
    val publishFormatUnconfirmed: Boolean = false,
    val pollPaused: Boolean = false,
    val confirmDelete: ClipboardRecentEvent? = null,
    val recipientPickerOpen: Boolean = false,
    val preparedPlainWithoutFormatting: Boolean = false,
    val recipientDevices: List<CachedDevice> = emptyList(),
    val selectedRecipientDeviceIds: Set<String> = emptySet(),
    val isPublishing: Boolean = false,
    val isPreparingImage: Boolean = false,
    val isPreparingRecipients: Boolean = false,
    val sendIssue: String? = null,
    val knownDevices: List<CachedDevice> = emptyList(),
    val currentDeviceId: String? = null,
    val copySuccess: Boolean = false,
    val copyAppliedFormat: String? = null,
    val sendStatus: DeliveryStatus = DeliveryStatus.Idle,
    val recipientDeliveryStates: Map<String, DeliveryStatus> = emptyMap(),
    val secureShareImports: List<SecureShareImportMetadata> = emptyList(),
    val contactClipboardOffers: List<ContactClipboardOfferResponse> = emptyList(),
    val pendingContactAckOfferIds: Set<String> = emptySet(),
    val contactApplyUnknownOfferIds: Set<String> = emptySet(),
    val dismissedContactClipboardOfferIds: Set<String> = emptySet(),
    val contactClipboardListUnavailable: Boolean = false,
    val contactRecipients: List<Contact> = emptyList(),
    val contactPickerOpen: Boolean = false,
    val selectedContactId: String? = null,
    val isContactTransferring: Boolean = false,
    val contactIdentityRepairPromptOpen: Boolean = false,
    val statusMessage: String? = null,
    val selectedEvent: ClipboardRecentEvent? = null,
    val contactClipboardApplied: Boolean = false,
    val contactClipboardApplyMode: String? = null,
    val contactClipboardApplyError: String? = null,
    /** The history's lock state (ClipboardListBuilder's status row and locked header). */
    val historyHealth: ClipboardActions = Unlocked.INITIAL,
    /** Contact offers: a load still to come, the offers whose receipt failed, and whether more are listed. */
    val pendingContactOffersLoad: Boolean = false,
    val contactAckFailureOfferIds: Set<String> = emptySet(),
    val contactClipboardHasMore: Boolean = false,
    /** The captured clip waiting as an offer was marked sensitive by the clipboard. */
    val isSensitive: Boolean = false,
) {
    /** The cursor under the getter name that LatestResponseReducer reads (ClipboardActionLambda reads the field). */
    fun getLastCursor(): Long? = lastCursor

    /** This state with another latest clip, cursor and error message. */
    fun withLatest(pendingEvent: ClipboardLatestResponse?, lastCursor: Long?, errorMessage: String?) =
        copy(pendingEvent = pendingEvent, lastCursor = lastCursor, errorMessage = errorMessage)

    companion object {
        /**
         * The copy that the decompiled Java callers make (ClipboardActionLambda, over the first 38
         * fields in this order): each set bit of [mask0] (fields 0 to 31) and [mask1] (fields 32
         * on) keeps that field of [state], each clear bit takes the value given, as Kotlin's own
         * default-argument copy does; a kept field's argument is not read. The later fields are kept.
         */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyMasked(
            state: ClipboardUiState,
            isLoading: Boolean,
            accountOwner: Account?,
            recentItems: List<ClipboardRecentEvent>?,
            recentApplies: List<ClipboardRecentApply>?,
            pendingEvent: ClipboardLatestResponse?,
            lastCursor: Long?,
            errorMessage: String?,
            publishSuccess: Boolean,
            sentNotice: ClipboardSentNotice?,
            publishPlainTextFallback: Boolean,
            publishFormatUnconfirmed: Boolean,
            pollPaused: Boolean,
            confirmDelete: ClipboardRecentEvent?,
            recipientPickerOpen: Boolean,
            preparedPlainWithoutFormatting: Boolean,
            recipientDevices: List<CachedDevice>?,
            selectedRecipientDeviceIds: Set<String>?,
            isPublishing: Boolean,
            isPreparingImage: Boolean,
            isPreparingRecipients: Boolean,
            sendIssue: String?,
            knownDevices: List<CachedDevice>?,
            currentDeviceId: String?,
            copySuccess: Boolean,
            copyAppliedFormat: String?,
            sendStatus: DeliveryStatus?,
            recipientDeliveryStates: Map<String, DeliveryStatus>?,
            secureShareImports: List<SecureShareImportMetadata>?,
            contactClipboardOffers: List<ContactClipboardOfferResponse>?,
            pendingContactAckOfferIds: Set<String>?,
            contactApplyUnknownOfferIds: Set<String>?,
            dismissedContactClipboardOfferIds: Set<String>?,
            contactClipboardListUnavailable: Boolean,
            contactRecipients: List<Contact>?,
            contactPickerOpen: Boolean,
            selectedContactId: String?,
            isContactTransferring: Boolean,
            contactIdentityRepairPromptOpen: Boolean,
            mask0: Int,
            mask1: Int,
        ): ClipboardUiState = state.copy(
            isLoading = if (mask0 and (1 shl 0) != 0) state.isLoading else isLoading,
            accountOwner = if (mask0 and (1 shl 1) != 0) state.accountOwner else accountOwner,
            recentItems = if (mask0 and (1 shl 2) != 0) state.recentItems else recentItems!!,
            recentApplies = if (mask0 and (1 shl 3) != 0) state.recentApplies else recentApplies!!,
            pendingEvent = if (mask0 and (1 shl 4) != 0) state.pendingEvent else pendingEvent,
            lastCursor = if (mask0 and (1 shl 5) != 0) state.lastCursor else lastCursor,
            errorMessage = if (mask0 and (1 shl 6) != 0) state.errorMessage else errorMessage,
            publishSuccess = if (mask0 and (1 shl 7) != 0) state.publishSuccess else publishSuccess,
            sentNotice = if (mask0 and (1 shl 8) != 0) state.sentNotice else sentNotice,
            publishPlainTextFallback = if (mask0 and (1 shl 9) != 0) state.publishPlainTextFallback else publishPlainTextFallback,
            publishFormatUnconfirmed = if (mask0 and (1 shl 10) != 0) state.publishFormatUnconfirmed else publishFormatUnconfirmed,
            pollPaused = if (mask0 and (1 shl 11) != 0) state.pollPaused else pollPaused,
            confirmDelete = if (mask0 and (1 shl 12) != 0) state.confirmDelete else confirmDelete,
            recipientPickerOpen = if (mask0 and (1 shl 13) != 0) state.recipientPickerOpen else recipientPickerOpen,
            preparedPlainWithoutFormatting = if (mask0 and (1 shl 14) != 0) state.preparedPlainWithoutFormatting else preparedPlainWithoutFormatting,
            recipientDevices = if (mask0 and (1 shl 15) != 0) state.recipientDevices else recipientDevices!!,
            selectedRecipientDeviceIds = if (mask0 and (1 shl 16) != 0) state.selectedRecipientDeviceIds else selectedRecipientDeviceIds!!,
            isPublishing = if (mask0 and (1 shl 17) != 0) state.isPublishing else isPublishing,
            isPreparingImage = if (mask0 and (1 shl 18) != 0) state.isPreparingImage else isPreparingImage,
            isPreparingRecipients = if (mask0 and (1 shl 19) != 0) state.isPreparingRecipients else isPreparingRecipients,
            sendIssue = if (mask0 and (1 shl 20) != 0) state.sendIssue else sendIssue,
            knownDevices = if (mask0 and (1 shl 21) != 0) state.knownDevices else knownDevices!!,
            currentDeviceId = if (mask0 and (1 shl 22) != 0) state.currentDeviceId else currentDeviceId,
            copySuccess = if (mask0 and (1 shl 23) != 0) state.copySuccess else copySuccess,
            copyAppliedFormat = if (mask0 and (1 shl 24) != 0) state.copyAppliedFormat else copyAppliedFormat,
            sendStatus = if (mask0 and (1 shl 25) != 0) state.sendStatus else sendStatus!!,
            recipientDeliveryStates = if (mask0 and (1 shl 26) != 0) state.recipientDeliveryStates else recipientDeliveryStates!!,
            secureShareImports = if (mask0 and (1 shl 27) != 0) state.secureShareImports else secureShareImports!!,
            contactClipboardOffers = if (mask0 and (1 shl 28) != 0) state.contactClipboardOffers else contactClipboardOffers!!,
            pendingContactAckOfferIds = if (mask0 and (1 shl 29) != 0) state.pendingContactAckOfferIds else pendingContactAckOfferIds!!,
            contactApplyUnknownOfferIds = if (mask0 and (1 shl 30) != 0) state.contactApplyUnknownOfferIds else contactApplyUnknownOfferIds!!,
            dismissedContactClipboardOfferIds = if (mask0 and (1 shl 31) != 0) state.dismissedContactClipboardOfferIds else dismissedContactClipboardOfferIds!!,
            contactClipboardListUnavailable = if (mask1 and (1 shl 0) != 0) state.contactClipboardListUnavailable else contactClipboardListUnavailable,
            contactRecipients = if (mask1 and (1 shl 1) != 0) state.contactRecipients else contactRecipients!!,
            contactPickerOpen = if (mask1 and (1 shl 2) != 0) state.contactPickerOpen else contactPickerOpen,
            selectedContactId = if (mask1 and (1 shl 3) != 0) state.selectedContactId else selectedContactId,
            isContactTransferring = if (mask1 and (1 shl 4) != 0) state.isContactTransferring else isContactTransferring,
            contactIdentityRepairPromptOpen = if (mask1 and (1 shl 5) != 0) state.contactIdentityRepairPromptOpen else contactIdentityRepairPromptOpen,
        )
    }
}
