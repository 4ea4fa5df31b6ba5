/*
 * Holds a signed end-to-end transfer receipt and builds the byte transcript its signature covers,
 * binding relay, transfer, envelope digest, device, participant, key set hash and epoch.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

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
     * The same fields yield both receipt and claim proofs, told apart only by purpose; each id and
     * the epoch are checked before any bytes are built.
     */
    internal fun signingBytes(relay: String, purpose: String = "receipt"): ByteArray {
        ManualTransferCrypto.ensure("manual_e2e_proof_purpose_invalid", purpose == "receipt" || purpose == "claim")
        ManualTransferCrypto.validateUserId(transferId)
        ManualTransferCrypto.validateUserId(deviceId)
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.ensure("manual_e2e_receipt_invalid", epoch > 0)
        // Both digests are hex-decoded and length-prefixed as raw bytes rather than encoded as
        // strings.
        return ApprovalCrypto.transcript(
            purpose,
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(transferId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(envelopeDigest)),
            ApprovalCrypto.encodeString(deviceId),
            ApprovalCrypto.encodeString(participantId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(keySetHash)),
            ApprovalCrypto.encodeLong(epoch)
        )
    }
}
