package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.DeliveryStatus

/**
 * UI state for the clipboard screen.
 */
data class ClipboardUiState(
    val isLoading: Boolean = false,
    val accountOwner: Account? = null,
    val recentItems: List<ClipboardHistoryItemText> = emptyList(),
    val recentApplies: List<ClipboardRecentEvent> = emptyList(),
    val pendingEvent: ClipboardLatestResponse? = null,
    val lastCursor: Long? = null,
    val errorMessage: String? = null,
    val publishSuccess: Boolean = false,
    val sentNotice: ClipboardDeviceTarget? = null,
    val publishPlainTextFallback: Boolean = false,
    val publishFormatUnconfirmed: Boolean = false,
    val pollPaused: Boolean = false,
    val confirmDelete: ClipboardRecentEvent? = null,
    val recipientPickerOpen: Boolean = false,
    val preparedPlainWithoutFormatting: Boolean = false,
    val recipientDevices: List<ClipboardDeviceTarget> = emptyList(),
    val selectedRecipientDeviceIds: Set<String> = emptySet(),
    val isPublishing: Boolean = false,
    val isPreparingImage: Boolean = false,
    val isPreparingRecipients: Boolean = false,
    val sendIssue: String? = null,
    val knownDevices: List<ClipboardDeviceTarget> = emptyList(),
    val currentDeviceId: String? = null,
    val copySuccess: Boolean = false,
    val copyAppliedFormat: String? = null,
    val sendStatus: DeliveryStatus = DeliveryStatus.Idle,
    val recipientDeliveryStates: Map<String, DeliveryStatus> = emptyMap(),
    val secureShareImports: List<ClipboardLatestResponse> = emptyList(),
    val contactClipboardOffers: List<ClipboardLatestResponse> = emptyList(),
    val pendingContactAckOfferIds: Set<String> = emptySet(),
    val contactApplyUnknownOfferIds: Set<String> = emptySet(),
    val dismissedContactClipboardOfferIds: Set<String> = emptySet(),
    val contactClipboardListUnavailable: Boolean = false,
    val contactRecipients: List<ClipboardDeviceTarget> = emptyList(),
    val contactPickerOpen: Boolean = false,
    val selectedContactId: String? = null,
    val isContactTransferring: Boolean = false,
    val contactIdentityRepairPromptOpen: Boolean = false,
)
