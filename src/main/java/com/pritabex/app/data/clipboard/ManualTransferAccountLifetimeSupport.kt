package com.pritabex.app.data.clipboard

import support.lifetimeAccountKey
import trust.buildTranscript
import trust.decodeHex
import trust.encodeLong
import trust.encodeNumber
import trust.encodeString
import trust.ifVerificationFailure
import trust.lengthPrefixed
import trust.normalizeRelay
import trust.requireValidId
import trust.verifySignature

internal data class ManualTransferAccountLifetimeSupport(
    val version: Int,
    val profile: String,
    val relay: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val legacyAccountDigest: String,
    val extendedAccountDigest: String,
    val signature: String,
) {
    fun signingBytes(): ByteArray {
        // Only version 1 of this one profile is accepted. Any other value fails before the bytes
        // are built.
        ifVerificationFailure(
            "manual_e2e_lifetime_profile_invalid",
            version == 1 &&
                profile == "manual-v1-lifetime-30d7d-v1" &&
                epoch > 0,
        )
        ifVerificationFailure("manual_e2e_wrong_relay", normalizeRelay(relay) == relay)
        participantId.requireValidId()
        keySetId.requireValidId()
        // The signed transcript fixes the profile's 30-day and 7-day lifetimes and both account
        // digests under this signature.
        return buildTranscript(
            "lifetime-account-support",
            encodeNumber(version.toLong()),
            encodeString(profile),
            encodeString(relay),
            encodeString(participantId),
            encodeString(keySetId),
            keySetHash.decodeHex().lengthPrefixed(),
            encodeLong(epoch),
            // 30 days and 7 days, in seconds.
            encodeLong(2592000L),
            encodeLong(604800L),
            legacyAccountDigest.decodeHex().lengthPrefixed(),
            extendedAccountDigest.decodeHex().lengthPrefixed(),
        )
    }

    fun verify(
        root: ManualTransferRoot,
        relay: String,
        legacy: ManualTransferAccountCapability,
        extended: ManualTransferAccountCapability,
        now: Long,
    ) {
        // Both capabilities must share the root's epoch and one issue time, and legacy may last at
        // most 7 days.
        ifVerificationFailure(
            "manual_e2e_lifetime_profile_invalid",
            this.relay == relay && participantId == root.participantId &&
                keySetId == root.keySetId && keySetHash == root.keySetHash &&
                epoch == root.epoch && legacy.epoch == epoch &&
                extended.epoch == epoch && legacy.issuedAt == extended.issuedAt &&
                legacy.expiresAt - legacy.issuedAt <= 604800L &&
                legacyAccountDigest == lifetimeAccountKey(legacy) &&
                extendedAccountDigest == lifetimeAccountKey(extended),
        )
        val participantSet = root.publicKeySet(relay)
        verifySignature(participantSet.signingPublicKey, signingBytes(), signature)
        // Legacy is checked at its own issue time, so it still passes after it expires. Only
        // extended is checked against the real clock.
        legacy.verify(participantSet, now = legacy.issuedAt)
        extended.verify(participantSet, now)
    }
}
