package com.pritabex.app.data.clipboard

import app.join.AppHelpers
import app.trust.ApprovalCrypto
import java.security.PublicKey
import java.util.UUID

data class ContactClipboardPublicKeySet(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: ByteArray,
    val signingPublicKey: ByteArray,
    val selfSignature: ByteArray,
) {
    /** Checks the relay origin, the ids, the key lengths and the self-signature. */
    fun validate() {
        // Canonicalising must leave relayDomain unchanged, so only the exact canonical spelling
        // passes.
        require(ApprovalCrypto.canonicalOrigin(relayDomain) == relayDomain) {
            "Contact key-set relay origin is not canonical."
        }
        validateFieldsAndSignature()
    }

    /** Membership predicate for legacy key sets already retained by the client. */
    fun validateRetainedLegacyForRepair(requestedRelay: String, requestedParticipant: String) {
        // Unlike validate(), there is no canonical-origin check here. The relay must be one of the
        // listed origins, and the request must name the fixed relay and this participant.
        require(requestedRelay == "https://acmesync.example" && participantId == requestedParticipant)
        require(
            relayDomain in setOf(
                "https://www.acmesync.example",
                "https://origin.acmesync.example",
                "https://sync.othercorp.example",
            )
        )
        validateFieldsAndSignature()
    }

    private fun validateFieldsAndSignature() {
        // Round-tripping through UUID rejects non-canonical spellings such as uppercase hex, since
        // toString() yields lowercase.
        require(UUID.fromString(participantId).toString() == participantId) {
            "Contact participant id is not canonical."
        }
        require(UUID.fromString(keySetId).toString() == keySetId) {
            "Contact key-set id is not canonical."
        }
        // For P-256, an uncompressed point is 65 bytes (prefix byte plus two 32-byte coordinates),
        // and R||S is 64 bytes.
        require(receivePublicKey.size == 65 && signingPublicKey.size == 65 && selfSignature.size == 64) {
            "Contact key set has invalid field lengths."
        }
        // These calls parse every encoded point instead of merely checking byte counts.
        require(
            ApprovalCrypto.verifyRaw(
                ApprovalCrypto.publicKeyFromSpki(p256SpkiPrefix + signingPublicKey),
                canonicalBytes(),
                selfSignature,
            )
        ) { "Contact key-set self-signature is invalid." }
        // The result is discarded; parsing alone makes an invalid receive point throw.
        ApprovalCrypto.publicKeyFromSpki(p256SpkiPrefix + receivePublicKey)
    }

    fun canonicalBytes(): ByteArray =
        ApprovalCrypto.transcript(
            "acmesync-contact-keyset-v1",
            ApprovalCrypto.encodeString(relayDomain),
            ApprovalCrypto.encodeUuid(participantId),
            ApprovalCrypto.encodeUuid(keySetId),
            receivePublicKey,
            signingPublicKey,
        )

    /** A copy that shares no array with this key set. */
    fun snapshot(): ContactClipboardPublicKeySet = AppHelpers.copyKeySet(this)

    fun hash(): ByteArray = ApprovalCrypto.sha256(canonicalBytes())

    fun securityCode(): String = ApprovalCrypto.securityCode(canonicalBytes())

    companion object {
        @JvmField
        val p256SpkiPrefix = byteArrayOf(
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
            0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
            0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
        )

        /** Parses a raw uncompressed P-256 point as a public key. */
        fun publicKeyFromRaw(raw: ByteArray): PublicKey =
            ApprovalCrypto.publicKeyFromSpki(p256SpkiPrefix + raw)

        /** Strips the SPKI prefix from an encoded P-256 public key. */
        fun rawPublicKey(key: PublicKey): ByteArray {
            val encoded = key.encoded
            // This assumes the encoding starts with p256SpkiPrefix and returns the bytes after it
            // as the raw point.
            return encoded.copyOfRange(p256SpkiPrefix.size, encoded.size)
        }
    }
}
