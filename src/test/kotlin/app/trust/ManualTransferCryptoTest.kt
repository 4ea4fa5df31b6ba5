/*
 * Round-trips a file through manual transfer encryption on the plain JVM. seal() reads the
 * plaintext from a stream and writes ciphertext to another stream. It returns an envelope whose
 * admission is signed with the sender's key set and whose key is wrapped for one device's P-256
 * public key. The tests unwrap that key with the device's private key and decrypt the stream. A
 * different device, a flipped ciphertext bit, or an admission signed by another key set each end
 * in ApiError.
 */
package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.newLocalKeySet
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ManualTransferCryptoTest {
    private val relay = "https://relay.example.org"
    private val sender = newLocalKeySet(relay)
    /**
     * The receiving device's EC key pair on the secp256r1 curve; its raw public key is what seal()
     * wraps the envelope key for.
     */
    private val device = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val devicePublic = ContactClipboardPublicKeySet.rawPublicKey(device.public)
    /**
     * The payload is 1,048,581 bytes, five past 1 MiB, so it does not end on a 1 MiB boundary; the
     * bytes cycle through 0 to 250.
     */
    private val plain = ByteArray(1_048_576 + 5) { (it % 251).toByte() }

    private fun seal(): Pair<com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope, ByteArray> {
        val keys = sender.publicKeySet
        // The hex hash of the sender's key set is used twice in the context, with its key-set id.
        val hash = ManualTransferCrypto.hex(keys.hash())
        // The context binds the relay, the sender's participant and key set, a device binding
        // built from the relay, the participant, "device-a" and "op", and the hex SHA-256 of the
        // device's raw public key.
        val context = ManualTransferContext(
            1, relay, UUID.randomUUID().toString(), keys.participantId,
            ManualTransferCrypto.deviceBinding(relay, keys.participantId, "device-a", "op"),
            keys.participantId, UUID.randomUUID().toString(), keys.keySetId, hash, 1, keys.keySetId, hash, 1,
            ManualTransferCrypto.hex(ApprovalCrypto.sha256(devicePublic)), 1, "", -1, 1_000, 2_000, "notes.txt",
        )
        // The logical manifest states the plaintext length and the hex SHA-256 of the plaintext.
        val logical = ManualTransferEncryptedManifest(plain.size.toLong(), ManualTransferCrypto.hex(MessageDigest.getInstance("SHA-256").digest(plain)), null)
        val wire = ByteArrayOutputStream()
        val envelope = ManualTransferCrypto.seal(ByteArrayInputStream(plain), logical, wire, context, devicePublic, sender) {}
        return envelope to wire.toByteArray()
    }

    @Test
    fun fileSealedForADeviceOpensWithThatDevicesKey() {
        val (envelope, wire) = seal()
        envelope.admission.verify(sender.publicKeySet)
        envelope.validateManifest()
        // The signed admission's wireLength must equal the number of bytes seal() wrote.
        assertEquals(envelope.admission.wireLength, wire.size.toLong())
        val key = ManualTransferCrypto.unwrapEnvelopeKey(envelope, device.private, devicePublic)
        val out = ByteArrayOutputStream()
        // Decrypting with the unwrapped key must give back every byte of the plaintext.
        ManualTransferCrypto.decryptStream(ByteArrayInputStream(wire), out, envelope, key) {}
        assertArrayEquals(plain, out.toByteArray())
    }

    @Test
    fun anotherDeviceOrAChangedPayloadFails() {
        val (envelope, wire) = seal()
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val error = assertThrows(ApiError::class.java) {
            ManualTransferCrypto.unwrapEnvelopeKey(envelope, other.private, ContactClipboardPublicKeySet.rawPublicKey(other.public))
        }
        // A wrong private key fails at unwrapping with the code manual_e2e_key_unwrap_failed,
        // before any ciphertext is read.
        assertEquals("manual_e2e_key_unwrap_failed", error.code)
        val key = ManualTransferCrypto.unwrapEnvelopeKey(envelope, device.private, devicePublic)
        // Flips the lowest bit of the last ciphertext byte; the correct key must still refuse the
        // stream.
        wire[wire.size - 1] = (wire[wire.size - 1].toInt() xor 1).toByte()
        assertThrows(ApiError::class.java) {
            ManualTransferCrypto.decryptStream(ByteArrayInputStream(wire), ByteArrayOutputStream(), envelope, key) {}
        }
    }

    @Test
    fun admissionSignedBySomeoneElseIsRefused() {
        val (envelope, _) = seal()
        // The forged admission keeps every field but its signature, which another key set made
        // over the same signing bytes, so only the signer differs.
        val forged = envelope.admission.copy(signature = ManualTransferCrypto.base64(newLocalKeySet(relay).sign(envelope.admission.signingBytes())))
        assertThrows(ApiError::class.java) { forged.verify(sender.publicKeySet) }
    }
}
