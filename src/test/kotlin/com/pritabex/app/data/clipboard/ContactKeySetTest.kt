/*
 * Builds self-signed contact key sets and checks how they are validated. newLocalKeySet makes two
 * P-256 key pairs and puts their raw public keys into a public key set with fresh random ids. It
 * then signs that set's canonical bytes with the new signing key and copies the result into
 * selfSignature. The tests expect validate to accept such a set, and to reject one with a changed
 * field or a relay origin that is not canonical. They expect validatePrivateKeyBinding to reject a
 * private key taken from another set.
 */
package com.pritabex.app.data.clipboard

import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.junit.Assert.assertThrows
import org.junit.Test

/** A fresh, self-signed local key set for [relay], as the custody store creates one. */
internal fun newLocalKeySet(relay: String = "https://relay.example.org"): ContactClipboardLocalKeySet {
    // Each call creates a new key pair on the secp256r1 curve.
    fun pair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val receive = pair()
    val signing = pair()
    val unsigned = ContactClipboardPublicKeySet(
        relay, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
        ContactClipboardPublicKeySet.rawPublicKey(receive.public),
        ContactClipboardPublicKeySet.rawPublicKey(signing.public),
        ByteArray(64),
    )
    // The draft holds the private keys so that sign can use the signing key. Only its public set
    // is then replaced, by a copy that carries the signature.
    val draft = ContactClipboardLocalKeySet(unsigned, receive.private.encoded, signing.private.encoded)
    return draft.copy(publicKeySet = unsigned.copy(selfSignature = draft.sign(unsigned.canonicalBytes())))
}

class ContactKeySetTest {
    @Test
    fun selfSignedKeySetValidatesAndBindsItsPrivateKeys() {
        val keys = newLocalKeySet()
        keys.publicKeySet.validate()
        keys.validatePrivateKeyBinding()
    }

    @Test
    fun keySetWithChangedFieldOrForeignPrivateKeyIsRejected() {
        val keys = newLocalKeySet()
        val other = newLocalKeySet()
        assertThrows(IllegalArgumentException::class.java) {
            // Changing keySetId after signing changes the canonical bytes, so the self-signature
            // no longer matches and validate throws.
            keys.publicKeySet.copy(keySetId = UUID.randomUUID().toString()).validate()
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A receive key from another set does not match this set's public receive key.
            keys.copy(receivePrivatePkcs8 = other.receivePrivatePkcs8).validatePrivateKeyBinding()
        }
    }

    @Test
    fun relayOriginMustBeCanonical() {
        // This origin has an uppercase letter in its host, an explicit 443 port and a trailing
        // slash, and validation rejects it.
        assertThrows(IllegalArgumentException::class.java) { newLocalKeySet("https://Relay.example.org:443/").publicKeySet.validate() }
    }
}
