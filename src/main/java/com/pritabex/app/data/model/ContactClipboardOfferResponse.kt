package com.pritabex.app.data.model

import com.google.gson.annotations.JsonAdapter

/**
 * A sealed clipboard offer between two contacts as the relay stores it; receipt and claim are
 * set once the recipient has claimed or applied it.
 */
data class ContactClipboardOfferResponse(
    val offerId: String,
    val relayDomain: String,
    val senderParticipantId: String,
    val recipientParticipantId: String,
    val envelopeDigest: String,
    val senderKeySetHash: String,
    val recipientKeySetHash: String,
    val createdAtUnixMs: Long,
    val expiresAtUnixMs: Long,
    val format: Int,
    val bundleLength: Int,
    val ephemeralPublicKey: String,
    val contentNonce: String,
    val contentDigest: String,
    val wrapNonce: String,
    val wrappedKey: String,
    val senderSignature: String,
    val ciphertextLength: Long,
    val revision: Long,
    val state: String,
    @JsonAdapter(ContactClipboardReceiptProjectionAdapter::class)
    val receipt: ContactClipboardReceiptProjection? = null,
    val claim: ContactClipboardOfferClaim? = null,
)
