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
    val lastCursor: Long? = null,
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
) {
    /** This state with another latest clip, cursor and error message. */
    fun withLatest(pendingEvent: ClipboardLatestResponse?, lastCursor: Long?, errorMessage: String?) =
        copy(pendingEvent = pendingEvent, lastCursor = lastCursor, errorMessage = errorMessage)
}
