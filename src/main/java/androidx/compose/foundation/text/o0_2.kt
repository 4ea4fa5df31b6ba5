package androidx.compose.foundation.text

import app.auth.Account
import app.clipboard.ClipboardLoad
import app.clipboard.ClipboardViewModel
import app.clipboard.historyLockState
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlinx.coroutines.flow.update

/**
 * The clipboard screen's state appliers under their merged name. Kind 6 (ContactSyncLambda case 11)
 * puts a loaded snapshot ([ClipboardLoad]) on the screen for its account: the history (the recent
 * events loaded after it, when there are any), the devices with the send recipients among them, the
 * contacts and the contacts' offers (kept as they were, and marked unavailable, when they failed).
 */
class o0_2(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            6 -> applyLoad(first as ClipboardLoad, second as ClipboardViewModel, third as Account, fourth as List<*>)
            else -> throw IllegalArgumentException("o0_2 kind $kind")
        }
    }

    private fun applyLoad(loaded: ClipboardLoad, viewModel: ClipboardViewModel, owner: Account, latest: List<*>) {
        val events = latest.filterIsInstance<ClipboardRecentEvent>().ifEmpty { loaded.history.events }
        val recipients = loaded.devices.filter { !it.isRevoked && !it.isCurrentDevice && it.clipboardEnabled }
        viewModel.uiState.update { state ->
            val offers = loaded.contactOffers
            state.copy(
                recentItems = events,
                recentApplies = loaded.history.applies,
                historyHealth = historyLockState(events),
                knownDevices = loaded.devices,
                recipientDevices = recipients,
                currentDeviceId = loaded.currentDeviceId ?: owner.device,
                // An open picker keeps the user's choice; else the chosen devices that are still
                // recipients, else the devices the last send went to, else every recipient.
                selectedRecipientDeviceIds = if (state.recipientPickerOpen) state.selectedRecipientDeviceIds else state.selectedRecipientDeviceIds
                    .filterTo(linkedSetOf()) { id -> recipients.any { it.deviceId == id } }
                    .ifEmpty { viewModel.deviceRepository.selectedDeviceIds.value.filterTo(linkedSetOf()) { id -> recipients.any { it.deviceId == id } } }
                    .ifEmpty { recipients.mapTo(linkedSetOf()) { it.deviceId } },
                contactRecipients = loaded.contacts,
                contactClipboardOffers = offers ?: state.contactClipboardOffers,
                contactClipboardListUnavailable = offers == null,
                pendingContactAckOfferIds = if (offers != null) loaded.pendingContactAckOfferIds else state.pendingContactAckOfferIds,
                contactApplyUnknownOfferIds = if (offers != null) loaded.contactApplyUnknownOfferIds else state.contactApplyUnknownOfferIds,
            )
        }
    }
}
