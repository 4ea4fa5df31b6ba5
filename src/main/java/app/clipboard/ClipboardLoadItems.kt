package app.clipboard

import app.contacts.Contact
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ContactClipboardOfferResponse

/*
 * The element types of a ClipboardLoad: the lists it carries into ClipboardUiState's knownDevices,
 * contactRecipients and contactClipboardOffers.
 */

typealias DeviceListItem = CachedDevice

typealias ContactListItem = Contact

typealias ContactClipboardOfferListItem = ContactClipboardOfferResponse
