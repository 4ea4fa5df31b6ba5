package com.pritabex.app.data.clipboard

import crypto.assembleSigningBytes
import crypto.hexToBytes
import crypto.lengthPrefixed
import crypto.longBytes
import crypto.requireCondition
import crypto.requireParticipant
import crypto.requireToken
import crypto.utf8Bytes

data class ManualTransferE2eReceipt(
    val transferId: String,
    val envelopeDigest: String,
    val deviceId: String,
    val participantId: String,
    val keySetHash: String,
    val epoch: Long,
    val signature: String
) {
    /**
     * Every field is checked before any bytes are built, so invalid input fails in a require call
     * instead of yielding signing bytes.
     */
    internal fun signingBytes(relay: String, purpose: String = "receipt"): ByteArray {
        // Only receipt and claim are accepted; receipt is the default.
        requireCondition("manual_e2e_proof_purpose_invalid", purpose == "receipt" || purpose == "claim")
        requireToken(transferId)
        requireToken(deviceId)
        requireParticipant(participantId)
        // Zero or negative epochs are rejected.
        requireCondition("manual_e2e_receipt_invalid", epoch > 0)
        return assembleSigningBytes(
            purpose,
            relay.utf8Bytes(),
            transferId.utf8Bytes(),
            hexToBytes(envelopeDigest).lengthPrefixed(),
            deviceId.utf8Bytes(),
            participantId.utf8Bytes(),
            hexToBytes(keySetHash).lengthPrefixed(),
            epoch.longBytes()
        )
    }
}
