/*
 * Models a signed account capability that binds one participant key set on a relay to an epoch and
 * a bounded validity window. signingBytes checks the fields and encodes them into a labelled
 * transcript. verify checks the capability against a public key set and a clock, then checks the
 * signature over that transcript with the set's signing key. Each check reports failure through
 * ensure under a named error code.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferAccountCapability(
    val relay: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String,
) {
    /**
     * The checks run before encoding, so verify also rejects a non-canonical relay, bad ids or a
     * bad window. The trailing encoded 1 is fixed transcript content, so any signature depends on
     * it.
     */
    internal fun signingBytes(): ByteArray {
        ManualTransferCrypto.ensure("manual_e2e_wrong_relay", ApprovalCrypto.canonicalOrigin(relay) == relay)
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.validateId(keySetId)
        // A capability may be valid for at most 30 days (2592000 seconds).
        ManualTransferCrypto.ensure(
            "manual_e2e_capability_invalid",
            epoch > 0 && issuedAt > 0 && expiresAt > issuedAt &&
                expiresAt - issuedAt <= 2592000L,
        )
        return ApprovalCrypto.transcript(
            "account-capability",
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(participantId),
            ApprovalCrypto.encodeString(keySetId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(keySetHash)),
            ApprovalCrypto.encodeLong(epoch),
            ApprovalCrypto.encodeLong(issuedAt),
            ApprovalCrypto.encodeLong(expiresAt),
            ApprovalCrypto.encodeLong(1L),
        )
    }

    /**
     * Example: with issuedAt 1000 and expiresAt 5000, now is accepted from 700 through 4999.
     * keySetHash is compared as a string with the hex of root.hash(), so its letter case must
     * match that output.
     */
    internal fun verify(root: ContactClipboardPublicKeySet, now: Long) {
        // Allows the issue time to lie up to 300 seconds in the future.
        ManualTransferCrypto.ensure(
            "manual_e2e_recipient_upgrade_required",
            root.relayDomain == relay && root.participantId == participantId &&
                root.keySetId == keySetId && ManualTransferCrypto.hex(root.hash()) == keySetHash &&
                now >= issuedAt - 300L && now < expiresAt,
        )
        ManualTransferCrypto.verifySignature(root.signingPublicKey, signingBytes(), signature)
    }
}
