/*
 * Pairs a clipboard offer response with an envelope digest string.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse

data class ContactClipboardSendReceipt(
    val offer: ContactClipboardOfferResponse,
    val envelopeDigest: String,
)
