/*
 * Builds and opens sealed contact clipboard offers for one recipient, signs copied receipts and
 * unwraps invite folder keys. Sealing puts the canonical bundle, its digest and a source label
 * into a plaintext and encrypts it with a fresh AES-256-GCM content key, bound to the header's
 * associated data. That content key is then wrapped under a key derived from ECDH between a fresh
 * P-256 ephemeral key and the recipient's receive key, and the sender signs the envelope.
 * openContactOffer checks the header bindings and the sender signature before it derives or
 * decrypts anything, and parseContactPlaintext then rechecks the digest, length and format.
 * Transcript labels and field order must match on both sides, or sealed envelopes will not open.
 */
package app.clipboard.crypto

import app.clipboard.codec.ClipboardCodec
import app.trust.ApprovalCrypto
import app.trust.ByteReader
import app.trust.ClipboardHeader
import app.trust.ClipboardPayload
import app.trust.SealedEnvelope
import app.trust.SealedEnvelope.Companion.withSenderSignature
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals a canonical clipboard bundle for one recipient and signs the envelope as the sender. */
fun sealContactOffer(
    header: ClipboardHeader,
    canonicalBundle: ByteArray,
    sender: ContactClipboardLocalKeySet,
    recipient: ContactClipboardPublicKeySet,
): SealedEnvelope {
    val sourceDisplayLabel = "Android"
    // Every check runs before any key is generated. A malformed header or key set, mismatched
    // bindings, a bundle length other than header.bundleLength, or a format mismatch throws, and
    // nothing is encrypted.
    header.validate()
    val senderPublic = sender.publicKeySet.also {
        it.validate()
    }
    recipient.validate()
    header.verifyOfferBindings(senderPublic, recipient)
    require(canonicalBundle.size == header.bundleLength)
    canonicalBundle.checkOfferFormat(header.format)
    // The label is capped at 256 UTF-8 bytes, the same limit parseContactPlaintext uses when it
    // reads the label back.
    require(sourceDisplayLabel.toByteArray(Charsets.UTF_8).size <= 256)
    val associatedData = header.associatedData()

    val bundleDigest = ApprovalCrypto.sha256(canonicalBundle)
    // The plaintext carries the bundle together with its SHA-256, so the opener can recheck the
    // commitment after decryption.
    val plaintext = ApprovalCrypto.transcript(
        "harborlink-contact-plaintext-v1",
        ApprovalCrypto.lengthPrefixed(canonicalBundle),
        bundleDigest,
        ApprovalCrypto.encodeString(sourceDisplayLabel),
    )

    // Each call draws a new content key and two new nonces from SecureRandom. Their sizes of 32
    // and 12 bytes match the checks in aesGcmEncrypt.
    val contentKey = ByteArray(32).apply { SecureRandom().nextBytes(this) }
    val contentNonce = ByteArray(12).apply { SecureRandom().nextBytes(this) }
    val wrapNonce = ByteArray(12).apply { SecureRandom().nextBytes(this) }
    val ephemeral = KeyPairGenerator.getInstance("EC").run {
        initialize(
            ECGenParameterSpec("secp256r1"),
        )
        generateKeyPair()
    }
    try {
        val ephemeralPublic = ContactClipboardPublicKeySet.rawPublicKey(ephemeral.public)
        val encryptedContent = aesGcmEncrypt(
            contentKey,
            contentNonce,
            plaintext,
            associatedData,
        )
        // The wrap key must be derived from exactly the inputs used in openContactOffer: the ECDH
        // secret, a SHA-256 of the header associated data, and a transcript over the ephemeral
        // public key.
        val wrapKey = ApprovalCrypto.hkdf(
            ApprovalCrypto.ecdh(
                ephemeral.private,
                ContactClipboardPublicKeySet.publicKeyFromRaw(recipient.receivePublicKey),
            ),
            ApprovalCrypto.sha256(associatedData),
            ApprovalCrypto.transcript("harborlink-contact-wrap-v1", ApprovalCrypto.lengthPrefixed(ephemeralPublic)),
        )
        // The wrap's associated data covers the header data, the ephemeral key, the content nonce
        // and a SHA-256 of the content ciphertext. If any of these is changed, or the wrapped key
        // is paired with another ciphertext, the GCM tag check fails on unwrap.
        val wrapAssociatedData = ApprovalCrypto.transcript(
            "harborlink-contact-wrap-aad-v1",
            ApprovalCrypto.lengthPrefixed(associatedData),
            ApprovalCrypto.lengthPrefixed(ephemeralPublic),
            ApprovalCrypto.lengthPrefixed(contentNonce),
            ApprovalCrypto.sha256(encryptedContent),
        )
        val wrappedKey = aesGcmEncrypt(wrapKey, wrapNonce, contentKey, wrapAssociatedData)
        val unsigned = SealedEnvelope(header, ephemeralPublic, contentNonce, encryptedContent, wrapNonce, wrappedKey, ByteArray(64))
        // The sender signs signedPayload of the assembled envelope, and openContactOffer verifies
        // it with the sender's signing key before any secret is derived.
        return unsigned.withSenderSignature(sender.sign(unsigned.signedPayload()))
    } finally {
        // This cleanup runs whether sealing returns or throws.
        contentKey.fill(0)
        plaintext.fill(0)
        bundleDigest.fill(0)
        ephemeral.private.encoded.fill(0)
    }
}

/** Produces the exact copied-set receipt signature bound to one sealed envelope. */
fun signCopiedReceipt(
    relayDomain: String,
    offerId: String,
    envelopeDigest: ByteArray,
    senderParticipantId: String,
    recipientParticipantId: String,
    recipientKeySetHash: ByteArray,
    applyAttemptId: String,
    copiedAt: Long,
    format: Int,
    recipient: ContactClipboardLocalKeySet,
): ByteArray {
    val recipientPublic = recipient.publicKeySet
    // The local key set must be the named recipient. Its participant id must equal the normalized
    // id and its hash must equal recipientKeySetHash, otherwise signing never happens.
    require(recipientPublic.participantId == normalizeUuid(recipientParticipantId))
    require(MessageDigest.isEqual(recipientPublic.hash(), recipientKeySetHash))
    require(envelopeDigest.size == 32 && recipientKeySetHash.size == 32)
    require(format == 1 || format == 2)
    // All ids pass through normalizeUuid, so letter case or short forms in the inputs do not
    // change the signed bytes. A verifier must build this transcript in the same field order.
    val transcript = ApprovalCrypto.transcript(
        "harborlink-contact-copied-v1",
        ApprovalCrypto.encodeString(relayDomain),
        ApprovalCrypto.encodeUuid(normalizeUuid(offerId)),
        envelopeDigest.copyOf(envelopeDigest.size),
        ApprovalCrypto.encodeUuid(normalizeUuid(senderParticipantId)),
        ApprovalCrypto.encodeUuid(normalizeUuid(recipientParticipantId)),
        recipientKeySetHash.copyOf(recipientKeySetHash.size),
        ApprovalCrypto.encodeUuid(normalizeUuid(applyAttemptId)),
        ApprovalCrypto.encodeLong(copiedAt),
        ApprovalCrypto.encodeInt(format),
    )
    return recipient.sign(transcript)
}

/**
 * Decrypts the 32-byte folder key from a stored `InviteEnvelope`. The wrap key is derived from
 * the wrap secret and the folder id, and the folder id is also the AES-GCM associated data.
 */
@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
)
fun decryptInviteEnvelope(ciphertextB64: String, nonceB64: String, wrapSecret: String, folderId: String): ByteArray {
    val ciphertext128 = Base64.getDecoder().decode(ciphertextB64)
    val nonce = Base64.getDecoder().decode(nonceB64)
    // 48 bytes is the 32-byte folder key plus the 16-byte GCM tag. Malformed Base64 already throws
    // IllegalArgumentException during decoding.
    require(ciphertext128.size == 48) {
        "InviteEnvelope: expected 48-byte blob, got ${ciphertext128.size}"
    }
    require(nonce.size == 12) { "InviteEnvelope: expected 12-byte nonce, got ${nonce.size}" }

    val key = ApprovalCrypto.hkdf(
        wrapSecret.toByteArray(Charsets.UTF_8),
        folderId.toByteArray(Charsets.UTF_8),
        "acme-folder-e2e-v1".toByteArray(Charsets.UTF_8),
    )
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(128, nonce),
    )
    cipher.updateAAD(folderId.toByteArray(Charsets.UTF_8))
    // A wrong wrap secret or folder id changes the key or the associated data, so doFinal throws
    // AEADBadTagException, a BadPaddingException subclass.
    val raw = cipher.doFinal(ciphertext128)
    require(raw.size == 32) { "InviteEnvelope: expected 32-byte folder key, got ${raw.size}" }
    return raw
}

/**
 * Requires the header's relay domain, participant ids and key-set hashes to match the given sender
 * and recipient, and throws IllegalArgumentException on the first mismatch. Both sealing and
 * opening call it.
 */
fun ClipboardHeader.verifyOfferBindings(
    expectedSender: ContactClipboardPublicKeySet,
    expectedRecipient: ContactClipboardPublicKeySet,
) {
    require(relayDomain == expectedSender.relayDomain && relayDomain == expectedRecipient.relayDomain)
    require(
        senderParticipantId == expectedSender.participantId &&
            recipientParticipantId == expectedRecipient.participantId,
    )
    require(MessageDigest.isEqual(senderKeySetHash, expectedSender.hash()))
    require(MessageDigest.isEqual(recipientKeySetHash, expectedRecipient.hash()))
}

/**
 * Format 2 is required exactly when the bundle has rich text, so format 2 without rich text, or
 * format 1 with it, throws. use closes the parsed bundle even when the check throws.
 */
fun ByteArray.checkOfferFormat(format: Int) {
    val bundle = ClipboardCodec.parseBundle(this)
    val needsAttachments = format == 2
    bundle.use {
        if (needsAttachments != bundle.hasRichText()) throw IllegalArgumentException(
            "Contact offer format does not match its canonical clipboard bundle.",
        )
    }
}

/**
 * Parsing and printing again gives one lowercase canonical form, for example "1-1-1-1-1" becomes
 * "00000001-0001-0001-0001-000000000001". Malformed text throws IllegalArgumentException.
 */
fun normalizeUuid(value: String): String = UUID.fromString(value).toString()

/**
 * AES-256-GCM with a 96-bit nonce and 128-bit tag. The same `aad` has to be supplied for
 * encryption and decryption.
 */
@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
)
fun aesGcmEncrypt(
    key: ByteArray,
    nonce: ByteArray,
    plaintext: ByteArray,
    aad: ByteArray,
): ByteArray {
    // The output is the ciphertext followed by a 16-byte tag, so it is 16 bytes longer than the
    // plaintext.
    require(key.size == 32 && nonce.size == 12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.ENCRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(128, nonce),
    )
    cipher.updateAAD(aad)
    return cipher.doFinal(plaintext)
}

fun aesGcmDecrypt(
    plaintextLength: Int,
    key: ByteArray,
    nonce: ByteArray,
    ciphertext: ByteArray,
    aad: ByteArray,
): ByteArray {
    // The ciphertext must be exactly 16 tag bytes longer than the stated plaintext length, so a
    // wrapped 32-byte content key must be 48 bytes.
    require(key.size == 32 && nonce.size == 12 && ciphertext.size == plaintextLength + 16)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(128, nonce),
    )
    cipher.updateAAD(aad)
    // doFinal checks the tag against aad before it returns, so tampered input or a wrong key
    // throws instead of yielding bytes.
    return cipher.doFinal(ciphertext).also {
        require(it.size == plaintextLength)
    }
}

/** Verifies and decrypts a sealed contact offer addressed to [recipient]. */
fun openContactOffer(
    envelope: SealedEnvelope,
    sender: ContactClipboardPublicKeySet,
    recipient: ContactClipboardLocalKeySet,
): ClipboardPayload {
    val encryptedContent = envelope.contentCiphertext
    val contentNonce = envelope.contentNonce
    // The envelope, both key sets and the header bindings are checked, and the sender signature is
    // verified, before the recipient's private key is used.
    envelope.validate()
    val ephemeralPublic = envelope.ephemeralPublicKey
    sender.validate()
    recipient.publicKeySet.validate()
    val header = envelope.header
    header.verifyOfferBindings(sender, recipient.publicKeySet)
    require(
        ApprovalCrypto.verifyRaw(
            ContactClipboardPublicKeySet.publicKeyFromRaw(sender.signingPublicKey),
            envelope.signedPayload(),
            envelope.senderSignature,
        ),
    ) { "Contact offer sender signature is invalid." }
    val associatedData = header.associatedData()
    val sharedSecret = ApprovalCrypto.ecdh(
        recipient.receivePrivateKey(),
        ContactClipboardPublicKeySet.publicKeyFromRaw(ephemeralPublic),
    )
    val wrapKey = ApprovalCrypto.hkdf(
        sharedSecret,
        ApprovalCrypto.sha256(associatedData),
        ApprovalCrypto.transcript("harborlink-contact-wrap-v1", ApprovalCrypto.lengthPrefixed(ephemeralPublic)),
    )
    // This must match the sealing side byte for byte. A substituted content ciphertext changes the
    // hash here and makes the unwrap on the next step fail.
    val wrapAssociatedData = ApprovalCrypto.transcript(
        "harborlink-contact-wrap-aad-v1",
        ApprovalCrypto.lengthPrefixed(associatedData),
        ApprovalCrypto.lengthPrefixed(ephemeralPublic),
        ApprovalCrypto.lengthPrefixed(contentNonce),
        ApprovalCrypto.sha256(encryptedContent),
    )
    val contentKey = aesGcmDecrypt(32, wrapKey, envelope.wrapNonce, envelope.wrappedKey, wrapAssociatedData)
    // The plaintext length is taken as the ciphertext size minus the 16-byte tag. The header
    // associatedData is the same value used when sealing.
    val plaintext = aesGcmDecrypt(encryptedContent.size - 16, contentKey, contentNonce, encryptedContent, associatedData)
    try {
        return parseContactPlaintext(plaintext, header)
    } finally {
        sharedSecret.fill(0)
        wrapKey.fill(0)
        contentKey.fill(0)
        plaintext.fill(0)
    }
}

/** Parses a decrypted offer plaintext and checks its commitment against [header]. */
fun parseContactPlaintext(bytes: ByteArray, header: ClipboardHeader): ClipboardPayload {
    val reader = ByteReader()
    reader.buffer = bytes
    // The reader expects a length-prefixed domain label of at most 512 bytes, then a
    // length-prefixed bundle of at most 1 MiB, a raw 32-byte digest and a length-prefixed label of
    // at most 256 bytes, with nothing after it.
    val domain = reader.readLengthPrefixed(512)
    require(domain.contentEquals("harborlink-contact-plaintext-v1".toByteArray(Charsets.UTF_8)))
    val bundle = reader.readLengthPrefixed(1048576)
    val position = reader.position
    // Ensures that 32 digest bytes remain. With 100 bytes and position 70, the test 70 <= 68
    // fails.
    require(position <= bytes.size - 32)
    val bundleDigest = bytes.copyOfRange(position, position + 32)
    // The digest was copied directly rather than read, so the position is advanced by hand.
    reader.position += 32
    val sourceDisplayLabel = ApprovalCrypto.decodeString(reader.readLengthPrefixed(256))
    require(reader.position == bytes.size)
    // The bundle must match both the header length and the carried SHA-256, and is then rechecked
    // against the header format.
    if (bundle.size != header.bundleLength || !MessageDigest.isEqual(ApprovalCrypto.sha256(bundle), bundleDigest)) {
        throw IllegalArgumentException("Contact offer plaintext commitment is invalid.")
    }
    bundle.checkOfferFormat(header.format)
    return ClipboardPayload(sourceDisplayLabel, bundle)
}

/** Reads [input] to the end, failing once more than 1 MiB plus 512 bytes have been read. */
@Throws(IOException::class)
fun readBoundedContent(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    // A zero-length read is skipped, and the loop ends only when read returns -1.
    val buffer = ByteArray(32768)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) {
            break
        }
        if (read != 0) {
            // The check runs before writing and compares against the limit minus this chunk. With
            // 1,040,000 bytes held and a 32,768-byte read, 1,040,000 > 1,016,320, so it throws. A
            // total of exactly 1,049,088 bytes is still allowed.
            if (output.size() > 1049088 - read) {
                throw IllegalArgumentException("Content is too large")
            }
            output.write(buffer, 0, read)
        }
    }
    return output.toByteArray()
}
