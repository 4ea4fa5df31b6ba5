/*
 * Turns a participant's directory entry into a validated public key set for a given relay. The
 * entry is accepted only if its decoded keys validate and hash to the stored keySetHash.
 */
package com.pritabex.app.data.clipboard

import app.trust.ManualTransferCrypto

data class ManualTransferRoot(
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val receivePublicKey: String,
    val signingPublicKey: String,
    val selfSignature: String,
    val epoch: Long
) {
    internal fun publicKeySet(relay: String): ContactClipboardPublicKeySet {
        // A zero or negative epoch is rejected before any key is decoded.
        ManualTransferCrypto.ensure("manual_e2e_key_epoch_invalid", epoch > 0L)
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.validateId(keySetId)
        // Both public keys must decode to exactly 65 bytes and the self-signature to 64 bytes; the
        // relay is passed through unchecked.
        val set = ContactClipboardPublicKeySet(
            relayDomain = relay,
            participantId = participantId,
            keySetId = keySetId,
            receivePublicKey = ManualTransferCrypto.decodeFixed(65, receivePublicKey),
            signingPublicKey = ManualTransferCrypto.decodeFixed(65, signingPublicKey),
            selfSignature = ManualTransferCrypto.decodeFixed(64, selfSignature)
        )
        set.validate()
        // This ties the decoded keys to keySetHash, which the lifetime record also signs over.
        ManualTransferCrypto.ensure(
            "manual_e2e_directory_invalid",
            ManualTransferCrypto.hex(set.hash()) == keySetHash
        )
        return set
    }
}
