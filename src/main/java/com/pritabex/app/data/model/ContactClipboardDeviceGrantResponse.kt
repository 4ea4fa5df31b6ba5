package com.pritabex.app.data.model

/**
 * The device grant as the relay returns it: the wire fields plus the digest of the envelope and,
 * when the grant carries the custody key, the digest of that carrier.
 */
data class ContactClipboardDeviceGrantResponse(
    val relayDomain: String,
    val ownerParticipantId: String,
    val joinRequestId: String,
    val grantingDeviceId: String,
    val grantingDevicePublicKey: String,
    val joiningDeviceId: String,
    val joiningDevicePublicKey: String,
    val grantEpoch: Long,
    val keySetHash: String,
    val nonce: String,
    val ciphertext: String,
    val envelopeDigest: String,
    val custodyCarrierDigest: String? = null,
)
