/*
 * The device grant as sent: both devices' ids and keys, grant epoch, key set hash, nonce and
 * ciphertext, without ContactClipboardDeviceGrantResponse's digests.
 */
package com.pritabex.app.data.model

data class ContactClipboardDeviceGrantWire(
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
)
