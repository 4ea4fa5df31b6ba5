package app.clipboard

import app.auth.EncryptedSessionStore
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.DeviceRepository

/** The poll health that a delivered send resets (`SendClipboardCoroutine` names it so). */
typealias TransferStatus = ClipboardPollHealth

/** The versions of the account clipboard key this phone holds for the signed-in account; empty when none. */
fun EncryptedSessionStore.currentKeys(): Set<Int> {
    val owner = currentIdentity() ?: return emptySet()
    if (prefs.getString("account_key_owner", null) != owner.id) return emptySet()
    return prefs.all.keys.mapNotNullTo(linkedSetOf()) { key ->
        key.takeIf { it.startsWith("account_key_v") }?.removePrefix("account_key_v")?.toIntOrNull()
    }
}

/**
 * Remembers [deviceIds] as the devices the clipboard went to last ([DeviceRepository.selectDevices]):
 * the picker's next choice and the paste-to activity's targets.
 */
fun DeviceRepository.recordRecentSend(deviceIds: Set<String>) = selectDevices(deviceIds)

/**
 * A sent clip's state: the sent notice ([summary]) shows, and each device it went to waits for
 * its delivery.
 */
fun withSentSummary(state: ClipboardUiState, summary: ClipboardSentNotice?): ClipboardUiState =
    state.copy(
        publishSuccess = true,
        sentNotice = summary,
        sendStatus = DeliveryStatus.Pending,
        recipientDeliveryStates = state.recipientDeliveryStates.mapValues { DeliveryStatus.Pending },
    )

/**
 * One named device, a count, or null when none was sent to; with an offline device among them,
 * that it gets the clip later. A device without a name is [unknownName].
 */
fun summarizeRecipients(unknownName: String, devices: List<CachedDevice>): ClipboardSentNotice? {
    val offline = devices.any { !it.isOnline }
    return when {
        devices.isEmpty() -> null
        devices.size == 1 && offline -> OfflineDevice(devices.single().deviceName ?: unknownName)
        devices.size == 1 -> ClipboardSentNotice.ToDevice(devices.single().deviceName ?: unknownName)
        offline -> ClipboardSentNotice.OfflineDevices
        else -> ToDevicesEvent(devices.size)
    }
}

/** What the screen says about a send whose delivery ended in [status]. */
fun deliveryErrorMessage(status: DeliveryStatus): String =
    when (status) {
        DeliveryStatus.Failed -> "Clipboard delivery failed. Retry to send it again. [delivery_failed]"
        else -> "Clipboard delivery is unconfirmed. Retry to check the existing send. [delivery_unconfirmed]"
    }
