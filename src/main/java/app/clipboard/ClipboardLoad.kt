/*
 * Holds one load result: clipboard history, devices with the current device id, contacts, nullable
 * contact offers and two sets of offer ids.
 */
package app.clipboard

import com.pritabex.app.data.repository.ClipboardHistory

data class ClipboardLoad(
    val history: ClipboardHistory,
    val devices: List<DeviceListItem>,
    val currentDeviceId: String?,
    val contacts: List<ContactListItem>,
    val contactOffers: List<ContactClipboardOfferListItem>?,
    val pendingContactAckOfferIds: Set<String>,
    val contactApplyUnknownOfferIds: Set<String>,
)
