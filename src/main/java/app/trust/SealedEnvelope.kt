/*
 * A sealed envelope for a contact offer, holding a header, an ephemeral public key, two nonces,
 * content ciphertext, a wrapped key and the sender's signature. signedPayload hashes every field
 * except the signature. That lets an envelope be built unsigned and later completed with
 * withSenderSignature. equals, hashCode and toString are written by hand because array fields
 * would otherwise compare and print by reference.
 */
package app.trust

class SealedEnvelope(
    val header: ClipboardHeader,
    val ephemeralPublicKey: ByteArray,
    val contentNonce: ByteArray,
    val contentCiphertext: ByteArray,
    val wrapNonce: ByteArray,
    val wrappedKey: ByteArray,
    val senderSignature: ByteArray,
) {
    /**
     * Each field is length-prefixed inside a labelled transcript so that neighbouring fields
     * cannot shift bytes into one another. The SHA-256 of that transcript is what gets signed.
     */
    fun signedPayload(): ByteArray =
        ApprovalCrypto.sha256(
            ApprovalCrypto.transcript(
                "pritabex-contact-offer-signature-v1",
                ApprovalCrypto.lengthPrefixed(header.encode()),
                ApprovalCrypto.lengthPrefixed(ephemeralPublicKey),
                ApprovalCrypto.lengthPrefixed(contentNonce),
                ApprovalCrypto.lengthPrefixed(contentCiphertext),
                ApprovalCrypto.lengthPrefixed(wrapNonce),
                ApprovalCrypto.lengthPrefixed(wrappedKey),
            ),
        )

    fun validate() {
        header.validate()
        // The key must be 65 bytes starting with 0x04, the uncompressed elliptic-curve point form.
        require(ephemeralPublicKey.size == 65 && ephemeralPublicKey[0] == 4.toByte())
        require(contentNonce.size == 12 && wrapNonce.size == 12)
        // 48 bytes for the wrapped key and 64 for the signature are fixed sizes.
        require(wrappedKey.size == 48 && senderSignature.size == 64)
        // Ciphertext runs from 16 to 1049088 bytes inclusive.
        require(
            contentCiphertext.size >=
                16 &&
                contentCiphertext.size < 1_049_089,
        )
    }

    companion object {
    /**
     * Returns a new envelope that shares the same header and arrays and replaces only the
     * signature.
     */
    fun SealedEnvelope.withSenderSignature(
        senderSignature: ByteArray,
    ): SealedEnvelope = SealedEnvelope(
        header = header,
        ephemeralPublicKey = ephemeralPublicKey,
        contentNonce = contentNonce,
        contentCiphertext = contentCiphertext,
        wrapNonce = wrapNonce,
        wrappedKey = wrappedKey,
        senderSignature = senderSignature,
    )

    }

    /**
     * Arrays are compared by content, so two envelopes with equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean = other is SealedEnvelope &&
        header == other.header &&
        ephemeralPublicKey.contentEquals(other.ephemeralPublicKey) &&
        contentNonce.contentEquals(other.contentNonce) &&
        contentCiphertext.contentEquals(other.contentCiphertext) &&
        wrapNonce.contentEquals(other.wrapNonce) &&
        wrappedKey.contentEquals(other.wrappedKey) &&
        senderSignature.contentEquals(other.senderSignature)

    /**
     * Folds the per-field content hashes with multiplier 31, in the same field order that equals
     * uses.
     */
    override fun hashCode(): Int = listOf(
        header.hashCode(),
        ephemeralPublicKey.contentHashCode(),
        contentNonce.contentHashCode(),
        contentCiphertext.contentHashCode(),
        wrapNonce.contentHashCode(),
        wrappedKey.contentHashCode(),
        senderSignature.contentHashCode(),
    ).fold(0) { acc, value -> 31 * acc + value }

    override fun toString(): String =
        "ContactClipboardSealedEnvelope(header=$header, ephemeralPublicKey=${ephemeralPublicKey.contentToString()}, " +
            "contentNonce=${contentNonce.contentToString()}, contentCiphertext=${contentCiphertext.contentToString()}, " +
            "wrapNonce=${wrapNonce.contentToString()}, wrappedKey=${wrappedKey.contentToString()}, " +
            "senderSignature=${senderSignature.contentToString()})"
}
