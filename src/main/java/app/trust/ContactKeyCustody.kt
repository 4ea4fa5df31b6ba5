/*
 * Parses a device grant from the relay, checks its encodings and bounds, and rebuilds the grant
 * digest and the envelope digest, so a grant whose envelope digest does not match fails at
 * construction. After construction, validateGrant compares the grant against the values this
 * device expects. unlockLocalKeySet checks the security code the user compared, derives an AES key
 * by ECDH and HKDF, decrypts the custody ciphertext and returns the private key set bound to the
 * given public key set. Every mismatch surfaces as a thrown exception, and no field changes after
 * init.
 */
package app.trust

import app.clipboard.crypto.aesGcmDecrypt
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.util.UUID

internal class ContactKeyCustody(private val wire: ContactClipboardDeviceGrantResponse) {
    private val granterPublicKey: ByteArray
    private val joinerPublicKey: ByteArray
    private val keySetHash: ByteArray
    private val nonce: ByteArray
    private val ciphertext: ByteArray
    val grantDigest: ByteArray
    private val expectedEnvelopeDigest: ByteArray
    init {
        // Each public key must decode to 80 to 160 bytes and parse as SPKI; the parsed key is
        // discarded, and only the raw bytes are kept for the transcript.
        granterPublicKey = ApprovalCrypto.decodeBase64Bounded(wire.grantingDevicePublicKey, 80, 160).also {
            ApprovalCrypto.publicKeyFromSpki(it)
        }
        joinerPublicKey = ApprovalCrypto.decodeBase64Bounded(wire.joiningDevicePublicKey, 80, 160).also {
            ApprovalCrypto.publicKeyFromSpki(it)
        }
        keySetHash = ApprovalCrypto.decodeBase64Exact(32, wire.keySetHash)
        nonce = ApprovalCrypto.decodeBase64Exact(12, wire.nonce)
        // The lower bound of 97 leaves at least 81 bytes after the 16 that unlockLocalKeySet
        // subtracts for decryption.
        ciphertext = ApprovalCrypto.decodeBase64Bounded(wire.ciphertext, 97, 1024)
        // The relay domain must already equal its canonical form, not merely normalize to it, and
        // the epoch must be positive.
        require(wire.relayDomain == ApprovalCrypto.canonicalOrigin(wire.relayDomain) && wire.grantEpoch > 0)
        require(wire.grantingDeviceId.isNotBlank() && wire.grantingDeviceId.length <= 128)
        require(wire.joiningDeviceId.isNotBlank() && wire.joiningDeviceId.length <= 128)
        // grantDigest binds the relay, the owner, the join request, and both devices' IDs and
        // public keys; it also feeds the security code and the decryption AAD.
        grantDigest = ApprovalCrypto.transcript(
            "pritabex-contact-device-grant-v1",
            ApprovalCrypto.encodeString(wire.relayDomain),
            ApprovalCrypto.encodeUuid(wire.ownerParticipantId),
            ApprovalCrypto.encodeUuid(wire.joinRequestId),
            ApprovalCrypto.encodeString(wire.grantingDeviceId),
            ApprovalCrypto.lengthPrefixed(granterPublicKey),
            ApprovalCrypto.encodeString(wire.joiningDeviceId),
            ApprovalCrypto.lengthPrefixed(joinerPublicKey),
        )
        // The envelope digest also covers the epoch, key-set hash, nonce and ciphertext, so any
        // change to them fails the constant-time comparison below.
        expectedEnvelopeDigest = ApprovalCrypto.sha256(
            ApprovalCrypto.transcript(
                "pritabex-contact-custody-carrier-v1",
                grantDigest,
                ApprovalCrypto.encodeLong(wire.grantEpoch),
                keySetHash,
                nonce,
                ciphertext,
            ),
        )
        require(MessageDigest.isEqual(expectedEnvelopeDigest, ApprovalCrypto.decodeBase64Exact(32, wire.envelopeDigest)))
    }

    /**
     * Throws unless the grant names exactly this relay, owner, join request, joining device,
     * device key and epoch, and the supplied key set hashes to keySetHash. The UUIDs compare as
     * parsed values, while keySet.participantId compares as a raw string.
     */
    fun validateGrant(
        relay: String,
        participant: String,
        request: String,
        device: String,
        devicePublic: ByteArray,
        keySet: ContactClipboardPublicKeySet,
        grantEpoch: Long,
    ) {
        keySet.validate()
        require(wire.relayDomain == relay && keySet.relayDomain == relay)
        require(UUID.fromString(wire.ownerParticipantId) == UUID.fromString(participant) &&
            keySet.participantId == participant &&
            UUID.fromString(wire.joinRequestId) == UUID.fromString(request))
        require(wire.joiningDeviceId == device &&
            MessageDigest.isEqual(joinerPublicKey, devicePublic) && grantEpoch == wire.grantEpoch)
        require(MessageDigest.isEqual(keySetHash, keySet.hash()))
    }

    fun unlockLocalKeySet(
        keySet: ContactClipboardPublicKeySet,
        joiningPrivate: PrivateKey,
        comparedCode: String,
    ): ContactClipboardLocalKeySet {
        keySet.validate()
        require(
            keySet.relayDomain == wire.relayDomain &&
                keySet.participantId == UUID.fromString(wire.ownerParticipantId).toString(),
        )
        require(MessageDigest.isEqual(keySet.hash(), keySetHash))
        // The compared code is checked in constant time against the code derived from grantDigest,
        // so a mismatch stops before any key agreement.
        require(
            MessageDigest.isEqual(
                comparedCode.toByteArray(Charsets.US_ASCII),
                ApprovalCrypto.securityCode(grantDigest).toByteArray(Charsets.US_ASCII),
            ),
        )
        // ECDH between the joining device's private key and the granter's public key gives the
        // secret that keys the decryption.
        val sharedSecret = ApprovalCrypto.ecdh(joiningPrivate, ApprovalCrypto.publicKeyFromSpki(granterPublicKey))
        // The AAD ties the ciphertext to this grant digest, epoch and key-set hash; its SHA-256
        // also serves as the HKDF salt.
        val aad = ApprovalCrypto.transcript(
            "pritabex-contact-custody-aad-v1",
            grantDigest,
            ApprovalCrypto.encodeLong(wire.grantEpoch),
            keySetHash,
        )
        // These are declared outside try so that catch and finally can wipe whatever was allocated
        // before a failure.
        var aes: ByteArray? = null
        var plaintext: ByteArray? = null
        var encodedIdentity: ByteArray? = null
        var encodedAgreement: ByteArray? = null
        var localIdentity: ByteArray? = null
        var agreement: ByteArray? = null
        try {
            aes = ApprovalCrypto.hkdf(sharedSecret, ApprovalCrypto.sha256(aad), ApprovalCrypto.encodeString("pritabex-contact-custody-v1"))
            // The plaintext length is the ciphertext size minus 16, so 200 ciphertext bytes give
            // 184.
            plaintext = aesGcmDecrypt(ciphertext.size - 16, aes, nonce, ciphertext, aad)
            // The plaintext layout is a length-prefixed label of at most 128 bytes, a 32-byte
            // identity scalar, a 32-byte agreement scalar, and a length-prefixed key set of at
            // most 512 bytes.
            val buffer = ByteBuffer.wrap(plaintext)
            require(
                readLengthPrefixed(buffer, 128).contentEquals(
                    "pritabex-contact-custody-plaintext-v1".toByteArray(Charsets.UTF_8),
                ),
            )
            require(buffer.remaining() >= 64)
            encodedIdentity = ByteArray(32).also(buffer::get)
            encodedAgreement = ByteArray(32).also(buffer::get)
            val encodedKeySet = readLengthPrefixed(buffer, 512)
            // The embedded key set must match the caller's canonical bytes exactly, and any
            // trailing bytes are rejected.
            require(encodedKeySet.contentEquals(keySet.canonicalBytes()) && !buffer.hasRemaining())
            localIdentity = decodeEcPrivateKey(encodedIdentity)
            agreement = decodeEcPrivateKey(encodedAgreement)
            // The new set goes through validatePrivateKeyBinding before it is returned; if that
            // check throws, the catch wipes the decoded keys.
            return ContactClipboardLocalKeySet(keySet, localIdentity, agreement).also(
                ContactClipboardLocalKeySet::validatePrivateKeyBinding,
            )
        } catch (error: Throwable) {
            // The decoded keys are wiped only on failure; on success they belong to the returned
            // set.
            localIdentity?.fill(0)
            agreement?.fill(0)
            throw error
        } finally {
            // The shared secret, the AES key, the plaintext and the raw scalars are wiped on every
            // exit, success or failure.
            sharedSecret.fill(0)
            aes?.fill(0)
            plaintext?.fill(0)
            encodedIdentity?.fill(0)
            encodedAgreement?.fill(0)
        }
    }

    companion object {
        /**
         * Reads 32 bytes as an unsigned big-endian secp256r1 scalar, requires it to be at least 1
         * and below the curve order, and returns the key factory's encoded private key.
         */
        private fun decodeEcPrivateKey(value: ByteArray): ByteArray {
            val params = AlgorithmParameters.getInstance("EC")
            params.init(ECGenParameterSpec("secp256r1"))
            val spec = params.getParameterSpec(ECParameterSpec::class.java)
            val scalar = BigInteger(1, value)
            require(scalar.signum() > 0 && scalar < spec.order)
            val factory = KeyFactory.getInstance("EC")
            val privateSpec = ECPrivateKeySpec(scalar, spec)
            return factory.generatePrivate(privateSpec).encoded
        }


        /**
         * Reads a 4-byte big-endian length and then that many bytes; a negative length, one above
         * maxSize, or one past the buffer's end throws.
         */
        private fun readLengthPrefixed(buffer: ByteBuffer, maxSize: Int): ByteArray {
            require(buffer.remaining() >= 4)
            val size = buffer.int
            require(size in 0..maxSize && buffer.remaining() >= size)
            return ByteArray(size).also(buffer::get)
        }
    }
}
