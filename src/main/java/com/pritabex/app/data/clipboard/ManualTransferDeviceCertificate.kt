/*
 * Carries a device public key certified by a contact's root key set. signingBytes validates the
 * fields and serializes them into a fixed transcript; verify matches the certificate against a
 * root ContactClipboardPublicKeySet and the current time, checks the root's signature over that
 * transcript, then parses the device key.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferDeviceCertificate(
    val relay: String,
    val participantId: String,
    val deviceId: String,
    val publicKey: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val keyRevision: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String
) {
    /**
     * Field checks run before encoding, so a malformed certificate never yields signable bytes.
     */
    internal fun signingBytes(): ByteArray {
        // A relay whose canonical origin differs from itself is rejected, not normalized.
        ApprovalCrypto.canonicalOrigin(relay).also {
            ManualTransferCrypto.ensure("manual_e2e_wrong_relay", it == relay)
        }
        ManualTransferCrypto.validateId(participantId)
        ManualTransferCrypto.validateId(keySetId)
        ManualTransferCrypto.validateUserId(deviceId)
        // Certificates may be valid for at most 30 days.
        ManualTransferCrypto.ensure(
            "manual_e2e_certificate_invalid",
            epoch > 0 && keyRevision > 0 && issuedAt > 0 &&
                expiresAt > issuedAt &&
                expiresAt - issuedAt <= 2592000L
        )
        // Field order, encodings and the trailing constant 1 are all signed, so changing any of
        // them invalidates existing signatures.
        return ApprovalCrypto.transcript(
            "device-certificate",
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(participantId),
            ApprovalCrypto.encodeString(deviceId),
            ApprovalCrypto.lengthPrefixed(
                ManualTransferCrypto.decodeFixed(65, publicKey)
            ),
            ApprovalCrypto.encodeString(keySetId),
            ApprovalCrypto.lengthPrefixed(ManualTransferCrypto.decodeHex(keySetHash)),
            ApprovalCrypto.encodeLong(epoch),
            ApprovalCrypto.encodeLong(keyRevision),
            ApprovalCrypto.encodeLong(issuedAt),
            ApprovalCrypto.encodeLong(expiresAt),
            ApprovalCrypto.encodeLong(1L)
        )
    }

    /**
     * Example: with issuedAt 1000 and expiresAt 5000, a now from 700 to 4999 passes the time
     * check, while 699 or 5000 fails.
     */
    internal fun verify(root: ContactClipboardPublicKeySet, now: Long) {
        // Allows up to five minutes of clock skew before issuedAt.
        ManualTransferCrypto.ensure(
            "manual_e2e_device_approval_required",
            root.relayDomain == relay &&
                root.participantId == participantId &&
                root.keySetId == keySetId &&
                ManualTransferCrypto.hex(root.hash()) == keySetHash &&
                now >= issuedAt - 300 &&
                now < expiresAt
        )
        ManualTransferCrypto.verifySignature(
            root.signingPublicKey,
            signingBytes(),
            signature
        )
        // The parsed key is discarded; this call only rejects bytes that are not a usable public
        // key.
        ContactClipboardPublicKeySet.publicKeyFromRaw(
            ManualTransferCrypto.decodeFixed(65, publicKey)
        )
    }
}
