/*
 * Holds a device grant prepared for a joining device, with the owner account and directory
 * revision it expects, and checks it against the key directory, the join request and the owner.
 * The match methods return false on a mismatch, while validate and validateOwner throw.
 */
package com.pritabex.app.data.clipboard

import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.security.MessageDigest
import java.util.Base64
import app.trust.ContactKeyCustody
import app.clipboard.crypto.normalizeUuid

data class PreparedContactDeviceGrant(
    val schemaVersion: Int,
    val ownerAccountId: String,
    val expectedDirectoryRevision: Long,
    val grant: ContactClipboardDeviceGrantResponse,
) {
    /**
     * Decoding a malformed base64url keySetHash throws rather than returning false.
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
     * The grant's key is base64url while publicKey uses the standard alphabet; a null key yields
     * false before any decoding.
     */
    fun matchesRequest(request: String, device: String, publicKey: String?): Boolean =
        grant.joinRequestId == normalizeUuid(request) &&
            grant.joiningDeviceId == device &&
            publicKey != null &&
            MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.joiningDevicePublicKey), Base64.getDecoder().decode(publicKey))

    fun validate() {
        // require throws IllegalArgumentException, for example for schemaVersion 2 or an owner id
        // of 257 characters.
        require(schemaVersion == 1 && ownerAccountId.isNotBlank() && ownerAccountId.length <= 256 && expectedDirectoryRevision > 0L)
        // Every grant field and the envelope digest are checked as the joining device checks them.
        ContactKeyCustody(grant)
    }

    fun validateOwner(
        account: String,
        relay: String,
        device: String,
        publicKey: ByteArray,
    ) {
        validate()
        require(ownerAccountId == account && grant.relayDomain == relay && grant.grantingDeviceId == device)
        require(MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.grantingDevicePublicKey), publicKey))
    }
}
