package com.pritabex.app.data.clipboard

import trust.buildTranscript
import trust.decodeHex
import trust.encodeLong
import trust.encodeNumber
import trust.encodeString
import trust.ifVerificationFailure
import trust.lengthPrefixed
import trust.normalizeRelay
import trust.requireValidId
import trust.toHex
import trust.verifySignature

internal data class ManualTransferAccountCapability(
    val relay: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String,
) {
    internal fun signingBytes(): ByteArray {
        // Relay must already be in normalized form, so a relay has only one signed encoding.
        ifVerificationFailure("manual_e2e_wrong_relay", normalizeRelay(relay) == relay)
        participantId.requireValidId()
        keySetId.requireValidId()
        // A capability may be valid for at most 30 days (2592000 seconds).
        ifVerificationFailure(
            "manual_e2e_capability_invalid",
            epoch > 0 && issuedAt > 0 && expiresAt > issuedAt &&
                expiresAt - issuedAt <= 2592000L,
        )
        return buildTranscript(
            "account-capability",
            encodeString(relay),
            encodeString(participantId),
            encodeString(keySetId),
            keySetHash.decodeHex().lengthPrefixed(),
            encodeLong(epoch),
            encodeLong(issuedAt),
            encodeLong(expiresAt),
            encodeNumber(1L),
        )
    }

    /**
     * The root key set binding is checked before the signature. With issuedAt 1000 and expiresAt
     * 5000, now may run from 700 up to 4999.
     */
    internal fun verify(root: ContactClipboardPublicKeySet, now: Long) {
        // Allows the issue time to lie up to 300 seconds in the future.
        ifVerificationFailure(
            "manual_e2e_recipient_upgrade_required",
            root.relayDomain == relay && root.participantId == participantId &&
                root.keySetId == keySetId && root.hash().toHex() == keySetHash &&
                now >= issuedAt - 300L && now < expiresAt,
        )
        // The signature must come from the root's signing key.
        verifySignature(root.signingPublicKey, signingBytes(), signature)
    }
}
