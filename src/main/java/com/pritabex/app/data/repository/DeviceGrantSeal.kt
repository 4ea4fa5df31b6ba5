/*
 * Seals this account's contact key set for a joining device, so that only that device can open it.
 * The inputs are checked first. A grant transcript then binds the relay domain, the participant,
 * the request id and both devices with their public keys. Signing and verifying that transcript
 * locally confirms the granting key pair. An ECDH shared secret run through HKDF wraps the private
 * key scalars under AES-GCM, with AAD tied to the transcript, the epoch and the key set hash. The
 * wire response is built and then re-parsed, and every temporary secret array is wiped on exit.
 */
package com.pritabex.app.data.repository

import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustody
import app.trust.EcKeyCodec
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.PendingJoinRequest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals the contact key set for the joining device of [request] (DeclineAction kind 0). */
internal fun sealDeviceGrant(
    relayScope: RelayScope,
    keySet: ContactClipboardKeySetResponse,
    localKeySet: ContactClipboardLocalKeySet,
    joinRequestId: String,
    grantingPrivateKey: ByteArray,
    request: PendingJoinRequest,
): PreparedContactDeviceGrant {
    // scope and directoryRevision play no part in sealing; they pass straight into the returned
    // PreparedContactDeviceGrant.
    val scope = relayScope.owner.id
    val directoryRevision = (keySet.directoryRevision)
    val pritaBexApi = relayScope.owner.device
    val publicKeyBytes = Base64.getDecoder().decode(relayScope.publicKey)
    val grantingPrivate = ApprovalCrypto.privateKeyFromPkcs8(grantingPrivateKey)
    val joiningDeviceId = request.joiningDeviceId
    val decoder = Base64.getDecoder()
    // checkNotNull throws IllegalStateException when the request has no joining E2E public key,
    // before any key is used.
    val joiningPublicBytes = decoder.decode(checkNotNull(request.joiningE2ePublicKey))
    val grantEpoch = (keySet.grantEpoch)
    // Twelve random bytes, the GCM IV length, drawn fresh on every call so no IV is reused.
    val nonce = ByteArray(12)
    SecureRandom().nextBytes(nonce)

    localKeySet.publicKeySet.validate()
    localKeySet.validatePrivateKeyBinding()
    // UUID.fromString throws on a malformed id, and the round trip gives the lower-case canonical
    // spelling used in both the transcript and the wire.
    val canonicalRequestId = UUID.fromString(joinRequestId).toString()
    require(grantEpoch > 0L)
    // Both device ids must be non-blank, at most 128 characters and different, so a device cannot
    // grant to itself; a breach throws IllegalArgumentException.
    require(
        !pritaBexApi.isBlank() && pritaBexApi.length <= 128 && !joiningDeviceId.isBlank() &&
            joiningDeviceId.length <= 128 && pritaBexApi != joiningDeviceId,
    )
    val grantingPublic = ApprovalCrypto.publicKeyFromSpki(publicKeyBytes)
    val joiningPublic = ApprovalCrypto.publicKeyFromSpki(joiningPublicBytes)
    // The receiver rebuilds these bytes, so reordering fields or changing the tag breaks
    // verification.
    val grantTranscript = ApprovalCrypto.transcript(
        "pritabex-contact-device-grant-v1",
        ApprovalCrypto.encodeString(localKeySet.publicKeySet.relayDomain),
        ApprovalCrypto.encodeUuid(localKeySet.publicKeySet.participantId),
        ApprovalCrypto.encodeUuid(canonicalRequestId),
        ApprovalCrypto.encodeString(pritaBexApi),
        ApprovalCrypto.lengthPrefixed(publicKeyBytes),
        ApprovalCrypto.encodeString(joiningDeviceId),
        ApprovalCrypto.lengthPrefixed(joiningPublicBytes),
    )
    // Sign and verify locally to make sure the private key belongs to the granting public key.
    val signer = Signature.getInstance("SHA256withECDSA")
    signer.initSign(grantingPrivate)
    signer.update(grantTranscript)
    val signature = signer.sign()
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(grantingPublic)
    verifier.update(grantTranscript)
    // The signature serves only this check and is not carried in the wire response.
    require(verifier.verify(signature))

    val keySetHash = localKeySet.publicKeySet.hash()
    // Binding the epoch and the key set hash into the AAD means the ciphertext opens only for this
    // grant, epoch and key set.
    val aad = ApprovalCrypto.transcript(
        "pritabex-contact-custody-aad-v1",
        grantTranscript,
        ApprovalCrypto.encodeLong(grantEpoch),
        keySetHash,
    )
    // The joining device can derive the same secret from its private key and the granting public
    // key.
    val sharedSecret = ApprovalCrypto.ecdh(grantingPrivate, joiningPublic)
    // These are declared outside try as nullable so that finally can wipe whichever of them were
    // created before a failure.
    var wrapKey: ByteArray? = null
    var receiveKeyBytes: ByteArray? = null
    var signingKeyBytes: ByteArray? = null
    var plaintext: ByteArray? = null
    try {
        // HKDF uses sha256(aad) as the salt and a fixed label as the info.
        wrapKey = ApprovalCrypto.hkdf(
            sharedSecret,
            ApprovalCrypto.sha256(aad),
            ApprovalCrypto.encodeString("pritabex-contact-custody-v1"),
        )
        receiveKeyBytes = EcKeyCodec.privateKeyScalar(localKeySet.receivePrivateKey())
        signingKeyBytes = EcKeyCodec.privateKeyScalar(localKeySet.signingPrivateKey())
        // The plaintext holds the raw receive and signing private scalars plus the length-prefixed
        // canonical public key set.
        plaintext = ApprovalCrypto.transcript(
            "pritabex-contact-custody-plaintext-v1",
            receiveKeyBytes,
            signingKeyBytes,
            ApprovalCrypto.lengthPrefixed(localKeySet.publicKeySet.canonicalBytes()),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapKey, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        // This digest covers the nonce and ciphertext as well as the transcript, epoch and key set
        // hash.
        val envelopeDigest = ApprovalCrypto.sha256(
            ApprovalCrypto.transcript(
                "pritabex-contact-custody-carrier-v1",
                grantTranscript,
                ApprovalCrypto.encodeLong(grantEpoch),
                keySetHash,
                nonce,
                ciphertext,
            ),
        )
        val wire = ContactClipboardDeviceGrantResponse(
            localKeySet.publicKeySet.relayDomain,
            localKeySet.publicKeySet.participantId,
            canonicalRequestId,
            pritaBexApi,
            EcKeyCodec.encodeBase64Url(publicKeyBytes),
            joiningDeviceId,
            EcKeyCodec.encodeBase64Url(joiningPublicBytes),
            grantEpoch,
            EcKeyCodec.encodeBase64Url(keySetHash),
            EcKeyCodec.encodeBase64Url(nonce),
            EcKeyCodec.encodeBase64Url(ciphertext),
            EcKeyCodec.encodeBase64Url(envelopeDigest),
            null,
        )

        // Check the wire form the same way a receiving device would.
        ContactKeyCustody(wire)
        return PreparedContactDeviceGrant(1, scope, directoryRevision, wire)
    } finally {
        // Wipe key material whether or not sealing succeeded.
        sharedSecret.fill(0)
        wrapKey?.fill(0)
        receiveKeyBytes?.fill(0)
        signingKeyBytes?.fill(0)
        plaintext?.fill(0)
    }
}
