/*
 * Binds a legacy and an extended account capability for the same key set and epoch into one signed
 * record under a fixed lifetime profile. signingBytes checks the version, profile, relay and ids,
 * then encodes them with both capability digests and the two fixed lifetimes. verify checks that
 * this record, the root and both capabilities agree, then checks this record's signature and each
 * capability against the participant key set built from the root.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferAccountLifetimeSupport(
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
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            version == 1 &&
                profile == "manual-v1-lifetime-30d7d-v1" &&
                epoch > 0,
        )
        ManualTransferCrypto.ensure("manual_e2e_wrong_relay", ApprovalCrypto.canonicalOrigin(relay) == relay)
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.validateId(keySetId)
        return ApprovalCrypto.transcript(
            "lifetime-account-support",
            ApprovalCrypto.encodeLong(version.toLong()),
            ApprovalCrypto.encodeString(profile),
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(participantId),
            ApprovalCrypto.encodeString(keySetId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(keySetHash)),
            ApprovalCrypto.encodeLong(epoch),
            // 30 days and 7 days, in seconds.
            ApprovalCrypto.encodeLong(2592000L),
            ApprovalCrypto.encodeLong(604800L),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(legacyAccountDigest)),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(extendedAccountDigest)),
        )
    }

    /**
     * legacy is verified at its own issuedAt, so only its window shape and signature are tested,
     * while extended must be valid at now. Example: with a shared issuedAt of 1000, a legacy
     * expiresAt of 605800 meets the 604800 limit but 605801 fails.
     */
    fun verify(
        root: ManualTransferRoot,
        relay: String,
        legacy: ManualTransferAccountCapability,
        extended: ManualTransferAccountCapability,
        now: Long,
    ) {
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            this.relay == relay && participantId == root.participantId &&
                keySetId == root.keySetId && keySetHash == root.keySetHash &&
                epoch == root.epoch && legacy.epoch == epoch &&
                extended.epoch == epoch && legacy.issuedAt == extended.issuedAt &&
                legacy.expiresAt - legacy.issuedAt <= 604800L &&
                legacyAccountDigest == ManualTransferCrypto.lifetimeAccountKey(legacy) &&
                extendedAccountDigest == ManualTransferCrypto.lifetimeAccountKey(extended),
        )
        // this.relay has already been required to equal relay, so the key set and the signed
        // record use the same origin.
        val participantSet = root.publicKeySet(relay)
        ManualTransferCrypto.verifySignature(participantSet.signingPublicKey, signingBytes(), signature)
        legacy.verify(participantSet, now = legacy.issuedAt)
        extended.verify(participantSet, now)
    }
}
