/*
 * Holds a manual transfer's admission record and checks it against a contact's trusted key set.
 * The signed transcript comes from the context, wire length, hashes and keys. digest hashes that
 * transcript with the signature, and verify matches the sender fields before checking the
 * signature.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferAdmission(
    val context: ManualTransferContext,
    val wireLength: Long,
    val wireHash: String,
    val manifestHash: String,
    val ephemeralPublicKey: String,
    val wrappedKey: String,
    val signature: String,
) {
    /**
     * Goes through signingBytes, so the wire-length check also guards the digest; the signature
     * must decode to exactly 64 bytes.
     */
    internal fun digest(): String = ManualTransferCrypto.hex(ApprovalCrypto.sha256(ApprovalCrypto.transcript("envelope-digest", ApprovalCrypto.lengthPrefixed(signingBytes()), ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeFixed(64, signature)))))

    // Canonical bytes covered by the sender's signature.
    internal fun signingBytes(): ByteArray {
        // Accepts 41 through 1073807360 inclusive; any other length fails before any bytes are
        // built.
        ManualTransferCrypto.ensure("manual_e2e_wire_length_invalid", wireLength in 41L until 1073807361L)
        return ApprovalCrypto.transcript(
            "admission",
            ApprovalCrypto.lengthPrefixed(context.canonicalBytes()),
            ApprovalCrypto.encodeLong(wireLength),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(wireHash)),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(manifestHash)),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeFixed(65, ephemeralPublicKey)),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeFixed(60, wrappedKey)),
        )
    }

    internal fun verify(trusted: ContactClipboardPublicKeySet) {
        trusted.validate()
        // All four fields must match the context, so a rotated or different key set fails here
        // before any signature work.
        ManualTransferCrypto.ensure("manual_e2e_sender_key_changed", trusted.relayDomain == context.relay && trusted.participantId == context.senderAccount && trusted.keySetId == context.senderKeyId && ManualTransferCrypto.hex(trusted.hash()) == context.senderKeyHash)
        ManualTransferCrypto.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }
}
