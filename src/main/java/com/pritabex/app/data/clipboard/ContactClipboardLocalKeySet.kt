/*
 * Pairs a contact's public key set with the PKCS#8 bytes of its receive and signing private keys,
 * and proves that both private keys belong to that public set. Signing is checked by signing a
 * fixed proof string and verifying it against the stored raw signing public key. Receive is
 * checked by running ECDH in both directions with a fresh P-256 peer and comparing the two
 * secrets. Private keys are parsed from bytes on each call rather than held as objects.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement

data class ContactClipboardLocalKeySet(
    val publicKeySet: ContactClipboardPublicKeySet,
    val receivePrivatePkcs8: ByteArray,
    val signingPrivatePkcs8: ByteArray,
) {
    /**
     * Validates private-key byte encoding, signing-key→SPKI binding, and the exact
     * receive-key↔public receive-key-set binding.
     */
    fun validatePrivateKeyBinding() {
        val receivePrivate = receivePrivateKey()
        val signingPrivate = signingPrivateKey()
        val proof = ApprovalCrypto.encodeString("acmesync-contact-private-key-binding-v1")
        val signing = Signature.getInstance("SHA256withECDSA")
        signing.initSign(signingPrivate)
        signing.update(proof)
        // The JCA produces a DER signature, and verifyRaw is given its fixed-width form, so the
        // same conversion that sign uses is tested here.
        val signature = signing.sign()
        require(
            ApprovalCrypto.verifyRaw(
                ContactClipboardPublicKeySet.publicKeyFromRaw(publicKeySet.signingPublicKey),
                proof,
                ApprovalCrypto.derToRawSignature(signature),
            )
        ) { "Contact signing private key does not match the public key set." }

        // A throwaway peer on the same curve lets the receive key be tested with no stored
        // counterpart, and it is discarded after the check.
        val peer = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val firstAgreement = KeyAgreement.getInstance("ECDH")
        firstAgreement.init(receivePrivate)
        firstAgreement.doPhase(
            ContactClipboardPublicKeySet.publicKeyFromRaw(ContactClipboardPublicKeySet.rawPublicKey(peer.public)),
            true,
        )
        val firstSecret = firstAgreement.generateSecret()
        val secondAgreement = KeyAgreement.getInstance("ECDH")
        secondAgreement.init(peer.private)
        secondAgreement.doPhase(
            ContactClipboardPublicKeySet.publicKeyFromRaw(publicKeySet.receivePublicKey),
            true,
        )
        // Both sides reach the same secret only if the private receive key matches the stored
        // public receive point.
        require(MessageDigest.isEqual(firstSecret, secondAgreement.generateSecret())) {
            "Contact receive private key does not match the public key set."
        }
    }

    fun receivePrivateKey(): PrivateKey = ApprovalCrypto.privateKeyFromPkcs8(receivePrivatePkcs8)

    fun signingPrivateKey(): PrivateKey = ApprovalCrypto.privateKeyFromPkcs8(signingPrivatePkcs8)

    /** Produces a fixed-width R||S signature. */
    fun sign(value: ByteArray): ByteArray =
        ApprovalCrypto.derToRawSignature(
            Signature.getInstance("SHA256withECDSA")
                .apply {
                    // The key is parsed again from PKCS#8 on every call, so a bad encoding fails
                    // here just as it does in validatePrivateKeyBinding.
                    initSign(signingPrivateKey())
                    update(value)
                }
                .sign()
        )
}
