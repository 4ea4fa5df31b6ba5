/*
 * Exercises sealContactOffer and openContactOffer with two freshly generated local key sets. A
 * sealed bundle opens for its recipient to the same canonical bytes. A flipped ciphertext bit, or
 * opening with an unrelated key set, makes opening throw IllegalArgumentException. A header whose
 * bundleLength disagrees with the bundle is refused already at sealing.
 */
package app.clipboard.crypto

import app.clipboard.codec.ClipboardCodec
import app.trust.ClipboardHeader
import app.trust.SealedEnvelope
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.newLocalKeySet
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ContactOfferCryptoTest {
    private val sender = newLocalKeySet()
    private val recipient = newLocalKeySet()
    private val bundle = ClipboardCodec.createBundle("hello\r\nworld", null).copyBundleBytes()

    /**
     * Each call gives a new random header id, the two participant ids and key-set hashes, and
     * bundleLength equal to the real bundle size, so a test can break exactly one field through
     * copy.
     */
    private fun header(to: ContactClipboardLocalKeySet = recipient) = ClipboardHeader(
        "https://relay.example.org", UUID.randomUUID().toString(),
        sender.publicKeySet.participantId, to.publicKeySet.participantId,
        sender.publicKeySet.hash(), to.publicKeySet.hash(),
        1_700_000_000_000L, 1_700_003_600_000L, 1, bundle.size,
    )

    @Test
    fun sealedOfferOpensForItsRecipient() {
        val opened = openContactOffer(sealContactOffer(header(), bundle, sender, recipient.publicKeySet), sender.publicKeySet, recipient)
        assertArrayEquals(bundle, opened.getCanonicalBundle())
        // The label expected back is "Android", not the bundle's own text.
        assertEquals("Android", opened.sourceDisplayLabel)
    }

    @Test
    fun tamperedOrMisaddressedOfferDoesNotOpen() {
        val sealed = sealContactOffer(header(), bundle, sender, recipient.publicKeySet)
        // Flips the lowest bit of the first byte on a copy, so the untouched sealed envelope can
        // still be used for the misaddressed check below.
        val flipped = sealed.contentCiphertext.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        val tampered = SealedEnvelope(sealed.header, sealed.ephemeralPublicKey, sealed.contentNonce, flipped, sealed.wrapNonce, sealed.wrappedKey, sealed.senderSignature)
        assertThrows(IllegalArgumentException::class.java) { openContactOffer(tampered, sender.publicKeySet, recipient) }
        // A brand-new key set acts as a recipient the offer was never sealed for.
        assertThrows(IllegalArgumentException::class.java) { openContactOffer(sealed, sender.publicKeySet, newLocalKeySet()) }
    }

    @Test
    fun bundleLengthMustMatchHeader() {
        assertThrows(IllegalArgumentException::class.java) {
            sealContactOffer(header().copy(bundleLength = bundle.size + 1), bundle, sender, recipient.publicKeySet)
        }
    }
}
