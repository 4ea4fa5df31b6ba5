package app.trust

import app.clipboard.crypto.aesGcmEncrypt
import com.pritabex.app.data.clipboard.newLocalKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * The grant is sealed the way DeclineAction (kind 0, the approval flow) seals it; that class comes
 * into the build with the repository, and this test then moves onto it.
 */
class ContactKeyCustodyTest {
    private val keys = newLocalKeySet()
    private fun pair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val granting = pair()
    private val joining = pair()
    private val requestId = UUID.randomUUID().toString()

    private fun grant(granting: KeyPair, joining: KeyPair): ContactClipboardDeviceGrantResponse {
        val set = keys.publicKeySet
        val b64 = EcKeyCodec::encodeBase64Url
        val transcript = ApprovalCrypto.transcript(
            "pritabex-contact-device-grant-v1", ApprovalCrypto.encodeString(set.relayDomain), ApprovalCrypto.encodeUuid(set.participantId),
            ApprovalCrypto.encodeUuid(requestId), ApprovalCrypto.encodeString("device-a"), ApprovalCrypto.lengthPrefixed(granting.public.encoded),
            ApprovalCrypto.encodeString("device-b"), ApprovalCrypto.lengthPrefixed(joining.public.encoded),
        )
        val aad = ApprovalCrypto.transcript("pritabex-contact-custody-aad-v1", transcript, ApprovalCrypto.encodeLong(3), set.hash())
        val wrapKey = ApprovalCrypto.hkdf(ApprovalCrypto.ecdh(granting.private, joining.public), ApprovalCrypto.sha256(aad), ApprovalCrypto.encodeString("pritabex-contact-custody-v1"))
        val plaintext = ApprovalCrypto.transcript(
            "pritabex-contact-custody-plaintext-v1", EcKeyCodec.privateKeyScalar(keys.receivePrivateKey()),
            EcKeyCodec.privateKeyScalar(keys.signingPrivateKey()), ApprovalCrypto.lengthPrefixed(set.canonicalBytes()),
        )
        val nonce = ByteArray(12) { it.toByte() }
        val ciphertext = aesGcmEncrypt(wrapKey, nonce, plaintext, aad)
        val digest = ApprovalCrypto.sha256(ApprovalCrypto.transcript("pritabex-contact-custody-carrier-v1", transcript, ApprovalCrypto.encodeLong(3), set.hash(), nonce, ciphertext))
        return ContactClipboardDeviceGrantResponse(
            set.relayDomain, set.participantId, requestId, "device-a", b64(granting.public.encoded), "device-b", b64(joining.public.encoded),
            3, b64(set.hash()), b64(nonce), b64(ciphertext), b64(digest),
        )
    }

    @Test
    fun grantPassesTheCustodyCheckAndUnlocksTheKeySetOnTheJoiningDevice() {
        val custody = ContactKeyCustody(grant(granting, joining))
        custody.validateGrant(keys.publicKeySet.relayDomain, keys.publicKeySet.participantId, requestId, "device-b", joining.public.encoded, keys.publicKeySet, 3)
        val unlocked = custody.unlockLocalKeySet(keys.publicKeySet, joining.private, ApprovalCrypto.securityCode(custody.grantDigest))
        assertArrayEquals(keys.signingPrivateKey().encoded, unlocked.signingPrivateKey().encoded)
    }

    @Test
    fun tamperedGrantOrAnotherDeviceIsRefused() {
        val wire = grant(granting, joining)
        assertThrows(IllegalArgumentException::class.java) { ContactKeyCustody(wire.copy(grantEpoch = 4)) }
        assertThrows(IllegalArgumentException::class.java) { ContactKeyCustody(wire.copy(joiningDeviceId = "device-c")) }
        val custody = ContactKeyCustody(wire)
        assertThrows(Exception::class.java) { custody.unlockLocalKeySet(keys.publicKeySet, pair().private, ApprovalCrypto.securityCode(custody.grantDigest)) }
    }
}
