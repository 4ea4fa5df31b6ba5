package com.pritabex.app.data.clipboard

import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.security.MessageDigest
import java.util.Base64
import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustody
import app.clipboard.crypto.normalizeUuid

data class PreparedContactDeviceGrant(
    val schemaVersion: Int,
    val ownerAccountId: String,
    val expectedDirectoryRevision: Long,
    val grant: ContactClipboardDeviceGrantResponse,
) {
    /**
     * The key set is validated before any comparison, so a malformed set throws instead of
     * returning false. The hash check uses a constant-time comparison.
     */
    fun matchesDirectory(keys: ContactClipboardPublicKeySet, revision: Long, epoch: Long): Boolean {
        keys.validate()
        return expectedDirectoryRevision == revision &&
            grant.grantEpoch == epoch &&
            grant.relayDomain == keys.relayDomain &&
            grant.ownerParticipantId == keys.participantId &&
            MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.keySetHash), keys.hash())
    }

    /**
     * The stored id is compared with the id derived by requestIdFor, not with the raw request. The
     * grant's key is URL-safe Base64 and the caller's key is standard Base64, so the raw bytes are
     * compared. A null key gives false.
     */
    fun matchesRequest(request: String, device: String, publicKey: String?): Boolean =
        grant.joinRequestId == normalizeUuid(request) &&
            grant.joiningDeviceId == device &&
            publicKey != null &&
            MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.joiningDevicePublicKey), Base64.getDecoder().decode(publicKey))

    fun validate() {
        // Only schema version 1 is accepted. The owner id must be 1 to 256 characters, and the
        // revision must be positive.
        require(schemaVersion == 1 && ownerAccountId.isNotBlank() && ownerAccountId.length <= 256 && expectedDirectoryRevision > 0L)
        val grantingDevicePublicKey = ApprovalCrypto.decodeBase64Bounded(grant.grantingDevicePublicKey, 80, 160).also(ApprovalCrypto::publicKeyFromSpki)
        val joiningDevicePublicKey = ApprovalCrypto.decodeBase64Bounded(grant.joiningDevicePublicKey, 80, 160).also(ApprovalCrypto::publicKeyFromSpki)
        // Exact sizes are required: a 32-byte key-set hash and a 12-byte nonce. The ciphertext
        // must be 97 to 1024 bytes.
        val keySetHash = ApprovalCrypto.decodeBase64Exact(32, grant.keySetHash)
        val nonce = ApprovalCrypto.decodeBase64Exact(12, grant.nonce)
        val ciphertext = ApprovalCrypto.decodeBase64Bounded(grant.ciphertext, 97, 1024)
        val canonicalDomain = ApprovalCrypto.canonicalOrigin(grant.relayDomain)
        // A relay domain that is not already in canonical form is rejected rather than normalized.
        require(grant.relayDomain == canonicalDomain)
        require(grant.grantEpoch > 0L)
        require(grant.grantingDeviceId.isNotBlank() && grant.grantingDeviceId.length <= 128)
        require(grant.joiningDeviceId.isNotBlank() && grant.joiningDeviceId.length <= 128)
        // The envelope digest must equal the hash of the carrier built over the grant metadata and payload.
        val metadata = ApprovalCrypto.transcript(
            "pritabex-contact-device-grant-v1",
            ApprovalCrypto.encodeString(grant.relayDomain), ApprovalCrypto.encodeUuid(grant.ownerParticipantId),
            ApprovalCrypto.encodeUuid(grant.joinRequestId), ApprovalCrypto.encodeString(grant.grantingDeviceId),
            ApprovalCrypto.lengthPrefixed(grantingDevicePublicKey), ApprovalCrypto.encodeString(grant.joiningDeviceId),
            ApprovalCrypto.lengthPrefixed(joiningDevicePublicKey),
        )
        // The carrier binds the metadata digest to the epoch, key-set hash, nonce and ciphertext.
        // Changing any grant field therefore changes the expected envelope digest.
        val carrier = ApprovalCrypto.transcript("pritabex-contact-custody-carrier-v1", metadata, ApprovalCrypto.encodeLong(grant.grantEpoch), keySetHash, nonce, ciphertext)
        val expected = ApprovalCrypto.sha256(carrier)
        require(MessageDigest.isEqual(expected, ApprovalCrypto.decodeBase64Exact(32, grant.envelopeDigest)))
    }

    fun validateOwner(
        account: String,
        relay: String,
        device: String,
        publicKey: ByteArray,
    ) {
        // The full structural check runs first. The grant is then tied to the caller's account,
        // relay, device and key bytes. The relay must be passed in canonical form to match.
        validate()
        require(ownerAccountId == account && grant.relayDomain == relay && grant.grantingDeviceId == device)
        require(MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.grantingDevicePublicKey), publicKey))
    }
}
