/*
 * Holds a signed record that ties one device key and two pair registrations, legacy and extended,
 * to a participant key set and its epoch. signingBytes checks the fixed profile and the ids, then
 * builds the transcript that the signature covers. verify first matches every stored field against
 * the caller's context and the root. Only then does it check the signature with the root's
 * validated signing key, tie both registrations to the same device key, limit the legacy lifetime
 * and verify each registration.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferLifetimeSupport(
    val version: Int,
    val profile: String,
    val relay: String,
    val ownerUserId: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val deviceId: String,
    val devicePublicHash: String,
    val deviceKeyRevision: Long,
    val legacyPairDigest: String,
    val extendedPairDigest: String,
    val signature: String
) {
    /**
     * The transcript fixes the field order and includes the two constant lifetimes, so a record
     * signed under another order or other lifetimes will not verify here.
     */
    fun signingBytes(): ByteArray {
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            version == 1 && profile == "manual-v1-lifetime-30d7d-v1" &&
                epoch > 0L && deviceKeyRevision > 0L
        )
        // The relay must already be in canonical origin form; it is compared as given and never
        // normalised.
        ManualTransferCrypto.ensure(
            "manual_e2e_wrong_relay",
            ApprovalCrypto.canonicalOrigin(relay) == relay
        )
        ManualTransferCrypto.validateUserId(ownerUserId)
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.validateId(keySetId)
        ManualTransferCrypto.validateUserId(deviceId)
        // The hash and digest fields are decoded from hex and length-prefixed as bytes rather than
        // encoded as strings, unlike the id fields.
        return ApprovalCrypto.transcript(
            "lifetime-support",
            ApprovalCrypto.encodeInt(version),
            ApprovalCrypto.encodeString(profile),
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(ownerUserId),
            ApprovalCrypto.encodeString(participantId),
            ApprovalCrypto.encodeString(keySetId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(keySetHash)),
            ApprovalCrypto.encodeLong(epoch),
            ApprovalCrypto.encodeString(deviceId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(devicePublicHash)),
            ApprovalCrypto.encodeLong(deviceKeyRevision),
            // 30 days and 7 days, in seconds
            ApprovalCrypto.encodeLong(2_592_000L),
            ApprovalCrypto.encodeLong(604_800L),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(legacyPairDigest)),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(extendedPairDigest))
        )
    }

    /**
     * Here raw is the device public key. The method returns nothing, and every check goes through
     * ensure, verifySignature or a registration's verify.
     */
    fun verify(
        root: ManualTransferRoot,
        relay: String,
        owner: String,
        device: String,
        raw: ByteArray,
        revision: Long,
        legacy: ManualTransferE2eRegistration,
        extended: ManualTransferE2eRegistration,
        now: Long
    ) {
        // All fields are compared before any signature work. devicePublicHash must equal the hex
        // SHA-256 of raw, and both pair digests are recomputed from the given registrations.
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            this.relay == relay && ownerUserId == owner &&
                deviceId == device && participantId == root.participantId &&
                keySetId == root.keySetId && keySetHash == root.keySetHash &&
                epoch == root.epoch && deviceKeyRevision == revision &&
                devicePublicHash == ManualTransferCrypto.hex(ApprovalCrypto.sha256(raw)) &&
                legacyPairDigest == ManualTransferCrypto.lifetimePairKey(legacy) &&
                extendedPairDigest == ManualTransferCrypto.lifetimePairKey(extended)
        )
        // publicKeySet validates the root and checks its hash against keySetHash, so the signing
        // key used below belongs to the key set this record names.
        val set = root.publicKeySet(relay)
        ManualTransferCrypto.verifySignature(
            set.signingPublicKey,
            signingBytes(),
            signature
        )
        // Both registrations must carry the same device id, the base64 form of raw, the same
        // revision and the root's epoch on both the device and account parts.
        listOf(legacy, extended).forEach { registration ->
            ManualTransferCrypto.ensure(
                "manual_e2e_lifetime_profile_invalid",
                registration.device.deviceId == device &&
                    registration.device.publicKey == ManualTransferCrypto.base64(raw) &&
                    registration.device.keyRevision == revision &&
                    registration.device.epoch == root.epoch &&
                    registration.account.epoch == root.epoch
            )
        }
        // The legacy pair may live at most 7 days (in seconds)
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            legacy.device.expiresAt - legacy.device.issuedAt <= 604_800L &&
                legacy.account.expiresAt - legacy.account.issuedAt <= 604_800L &&
                legacy.device.issuedAt == extended.device.issuedAt &&
                legacy.account.issuedAt == extended.account.issuedAt
        )
        // The legacy pair is checked as of its own issue time, while the extended pair is checked
        // at now.
        legacy.device.verify(set, legacy.device.issuedAt)
        legacy.account.verify(set, legacy.account.issuedAt)
        extended.device.verify(set, now)
        extended.account.verify(set, now)
    }
}
