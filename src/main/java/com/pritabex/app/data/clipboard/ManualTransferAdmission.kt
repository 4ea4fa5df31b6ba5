package com.pritabex.app.data.clipboard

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
     * Hashes the signed bytes plus the exact 64-byte signature under its own label, so admissions
     * differing only in signature get different digests.
     */
    internal fun digest(): String = ManualTransferCrypto.encode(ManualTransferCrypto.hash(ManualTransferCrypto.framed("envelope-digest", ManualTransferCrypto.lengthPrefixed(signingBytes()), ManualTransferCrypto.lengthPrefixed(ManualTransferCrypto.decodeExact(64, signature)))))

    // Canonical bytes covered by the sender's signature.
    internal fun signingBytes(): ByteArray {
        // Accepts only 41 through 1073807360; any other length fails here, before a field is
        // decoded.
        ManualTransferCrypto.requireValid("manual_e2e_wire_length_invalid", wireLength in 41L until 1073807361L)
        return ManualTransferCrypto.framed(
            "admission",
            ManualTransferCrypto.lengthPrefixed(context.canonicalBytes()),
            ManualTransferCrypto.longBytes(wireLength),
            ManualTransferCrypto.lengthPrefixed(ManualTransferCrypto.decodeHash(wireHash)),
            ManualTransferCrypto.lengthPrefixed(ManualTransferCrypto.decodeHash(manifestHash)),
            ManualTransferCrypto.lengthPrefixed(ManualTransferCrypto.decodeExact(65, ephemeralPublicKey)),
            ManualTransferCrypto.lengthPrefixed(ManualTransferCrypto.decodeExact(60, wrappedKey)),
        )
    }

    internal fun verify(trusted: ContactClipboardPublicKeySet) {
        trusted.validate()
        // The key set must match the context's relay, sender, key id and key hash, or verification
        // stops before the signature check.
        ManualTransferCrypto.requireValid("manual_e2e_sender_key_changed", trusted.relayDomain == context.relay && trusted.participantId == context.senderAccount && trusted.keySetId == context.senderKeyId && ManualTransferCrypto.encode(trusted.hash()) == context.senderKeyHash)
        ManualTransferCrypto.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }
}
