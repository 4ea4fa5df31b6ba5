/*
 * Sender and receiver follow mirrored paths. seal streams the payload out first. Only then does it
 * check the source against the manifest it was given, encrypt that manifest, wrap the content key
 * and sign the admission. The receiver recovers the content key with unwrapEnvelopeKey and passes
 * it to decryptStream, which opens the manifest itself before reading any chunks. Both directions
 * use header, chunkNonce and wrapKey, so any change to one of them must keep both sides in step.
 * Derived keys are zeroed in finally blocks, and wrapKey also zeroes the shared secret it is
 * given.
 */
package app.trust

import app.clipboard.crypto.aesGcmDecrypt
import app.clipboard.crypto.aesGcmEncrypt
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferAccountCapability
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * Checks, codings and sealing of the manual (contact) file transfer. A transfer is a random
 * content key wrapped for the recipient's P-256 key (ephemeral ECDH, HKDF-SHA256, AES-GCM), an
 * encrypted manifest (plain length, plain SHA-256, note) and the payload: the header
 * "TBM1", version 1, chunk size and a 16-byte salt, then 1 MiB AES-GCM chunks under a key derived
 * from the content key and the salt; the last chunk is shorter than a full one and flagged in its
 * nonce. Every ciphertext is bound to the context hash. Each failed check throws
 * [ApiError] with its `manual_e2e_*` code. Hashes travel as lower-case hex, keys
 * and signatures as standard Base64.
 */
object ManualTransferCrypto {
    /**
     * Most checks report through here, so the thrown ApiError carries only the code, not which
     * part of the condition failed.
     */
    fun ensure(code: String, condition: Boolean) {
        if (!condition) throw ApiError(code)
    }

    /** A canonical (lower-case) UUID. */
    fun validateId(value: String) =
        ensure("manual_e2e_id_invalid", runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false))

    /** A server-issued user or device id: 1 to 128 printable characters. */
    fun validateUserId(value: String) =
        ensure("manual_e2e_id_invalid", value.length in 1..128 && value.none { it.isISOControl() || it.isWhitespace() })

    /**
     * %02x formats a Byte as unsigned, so -1 prints as ff and 10 as 0a. The result is always two
     * lower-case digits per byte, which is the form decodeHex accepts.
     */
    fun hex(value: ByteArray): String = value.joinToString("") { "%02x".format(Locale.ROOT, it) }

    /** A 32-byte hash in lower-case hex. */
    fun decodeHex(value: String): ByteArray {
        // Upper-case digits are rejected, so a hash matches only in the spelling hex produces; 64
        // characters yield exactly the 32 bytes built below.
        ensure("manual_e2e_hash_invalid", value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
        return ByteArray(32) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun base64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

    /**
     * The re-encoding comparison accepts only the exact padded standard form. Input with line
     * breaks, URL-safe characters or missing padding either fails to decode or re-encodes
     * differently, and is rejected with the same code as a size outside minSize..maxSize.
     */
    fun decodeBounded(value: String, minSize: Int, maxSize: Int): ByteArray {
        val decoded = runCatching { Base64.getDecoder().decode(value) }.getOrNull()
        ensure("manual_e2e_encoding_invalid", decoded != null && decoded.size in minSize..maxSize && base64(decoded) == value)
        return decoded!!
    }

    /**
     * Used with 64 for signatures, 65 for ephemeral public keys and 60 for wrapped keys.
     */
    fun decodeFixed(size: Int, value: String): ByteArray = decodeBounded(value, size, size)

    /** [signature] is Base64 of a 64-byte R||S signature by the raw P-256 key [publicKey]. */
    fun verifySignature(publicKey: ByteArray, data: ByteArray, signature: String) {
        // A failure in publicKeyFromRaw becomes a null key. Because the && short-circuits, a bad
        // key reports manual_e2e_signature_invalid, while a malformed signature string fails
        // earlier, inside decodeFixed, with manual_e2e_encoding_invalid.
        val key = runCatching { com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet.publicKeyFromRaw(publicKey) }.getOrNull()
        ensure("manual_e2e_signature_invalid", key != null && ApprovalCrypto.verifyRaw(key, data, decodeFixed(64, signature)))
    }

    /** Hex SHA-256 that binds an operation to the sending relay or owner, account and device. */
    fun deviceBinding(owner: String, account: String, device: String, operationId: String): String =
        hex(
            ApprovalCrypto.sha256(
                ApprovalCrypto.transcript(
                    "device-binding",
                    ApprovalCrypto.encodeString(owner),
                    ApprovalCrypto.encodeString(account),
                    ApprovalCrypto.encodeString(device),
                    ApprovalCrypto.encodeString(operationId),
                ),
            ),
        )

    /** Hex digest of a signed account capability, signature included. */
    fun lifetimeAccountKey(capability: ManualTransferAccountCapability): String =
        hex(labeledHash("account-capability-digest", ApprovalCrypto.lengthPrefixed(capability.signingBytes()), ApprovalCrypto.lengthPrefixed(decodeFixed(64, capability.signature))))

    /** Hex digest of a device certificate and account capability registered together, signatures included. */
    fun lifetimePairKey(registration: ManualTransferE2eRegistration): String =
        hex(
            labeledHash(
                "registration-pair-digest",
                ApprovalCrypto.lengthPrefixed(registration.device.signingBytes()),
                ApprovalCrypto.lengthPrefixed(decodeFixed(64, registration.device.signature)),
                ApprovalCrypto.lengthPrefixed(lifetimeAccountKey(registration.account).toByteArray(Charsets.US_ASCII)),
            ),
        )

    /**
     * Returns raw digest bytes; lifetimeAccountKey and lifetimePairKey each pass their own label
     * and hex-encode the result.
     */
    fun labeledHash(label: String, vararg parts: ByteArray): ByteArray = ApprovalCrypto.sha256(ApprovalCrypto.transcript(label, *parts))

    /** Encrypts [input] into [output] for the recipient key [recipientPublic] (raw P-256) and signs the admission as [sender]. */
    fun seal(
        input: InputStream,
        logical: ManualTransferEncryptedManifest,
        output: OutputStream,
        context: ManualTransferContext,
        recipientPublic: ByteArray,
        sender: ContactClipboardLocalKeySet,
        progress: (Long) -> Unit,
    ): ManualTransferKeyEnvelope {
        // A fresh content key and salt are drawn on every call, so sealing the same input twice
        // yields different payloads and stream keys.
        val random = SecureRandom()
        val contentKey = ByteArray(32).also(random::nextBytes)
        val salt = ByteArray(16).also(random::nextBytes)
        // The context hash is the AAD of every chunk, of the manifest and of the wrapped key, so
        // none of them opens under another context.
        val aad = context.hash()
        val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val ephemeralPublic = ContactClipboardPublicKeySet.rawPublicKey(ephemeral.public)
        // Only the payload uses this derived key; the manifest is encrypted with the content key
        // directly.
        val streamKey = ApprovalCrypto.hkdf(contentKey, salt, ApprovalCrypto.encodeString("manual-transfer-payload"))
        try {
            // wireDigest covers exactly the bytes emitted, header included, while plainDigest
            // covers the source bytes.
            val wireDigest = MessageDigest.getInstance("SHA-256")
            val plainDigest = MessageDigest.getInstance("SHA-256")
            fun emit(bytes: ByteArray) { output.write(bytes); wireDigest.update(bytes) }
            emit(header(salt))
            var wireLength = HEADER_SIZE.toLong()
            var plainLength = 0L
            var index = 0
            while (true) {
                // readNBytes returns fewer than CHUNK_SIZE bytes only at end of stream, so the
                // loop always ends on a short chunk. For example, a 2 MiB source gives chunks of 1
                // MiB, 1 MiB and 0 bytes; the empty last chunk is still sealed, as a 16-byte tag,
                // and an empty source gives just that one chunk.
                val chunk = input.readNBytes(CHUNK_SIZE)
                val last = chunk.size < CHUNK_SIZE
                plainDigest.update(chunk)
                val sealed = aesGcmEncrypt(streamKey, chunkNonce(index++, last), chunk, aad)
                // Zeroing wipes the plain bytes once they are sealed; the array keeps its size, so
                // the length count below is unaffected.
                chunk.fill(0)
                emit(sealed)
                wireLength += sealed.size
                plainLength += chunk.size
                progress(plainLength)
                if (last) break
            }
            // This check runs only after the whole payload has been written. On
            // manual_e2e_source_changed, the output already holds a complete payload that no
            // envelope describes.
            ensure("manual_e2e_source_changed", plainLength == logical.length && hex(plainDigest.digest()) == logical.hash)
            val manifestNonce = ByteArray(12).also(random::nextBytes)
            // The stored manifest is its 12-byte nonce followed by the ciphertext and tag.
            val manifest = manifestNonce + aesGcmEncrypt(contentKey, manifestNonce, logical.encode(), aad)
            val wrapNonce = ByteArray(12).also(random::nextBytes)
            val wrapKey = wrapKey(ApprovalCrypto.ecdh(ephemeral.private, ContactClipboardPublicKeySet.publicKeyFromRaw(recipientPublic)), context, ephemeralPublic, recipientPublic)
            // With a 32-byte key and a 16-byte tag, wrapped comes to 60 bytes, the size
            // unwrapEnvelopeKey requires.
            val wrapped = wrapNonce + aesGcmEncrypt(wrapKey, wrapNonce, contentKey, aad).also { wrapKey.fill(0) }
            // The admission is built with a placeholder signature, then the sender signs its
            // signingBytes and the copy below puts that signature in.
            val unsigned = ManualTransferAdmission(
                context, wireLength, hex(wireDigest.digest()), hex(ApprovalCrypto.sha256(manifest)),
                base64(ephemeralPublic), base64(wrapped), base64(ByteArray(64)),
            )
            val admission = unsigned.copy(signature = base64(sender.sign(unsigned.signingBytes())))
            return ManualTransferKeyEnvelope(admission, base64(manifest))
        } finally {
            // Runs on every path, including a failed source check.
            contentKey.fill(0)
            streamKey.fill(0)
        }
    }

    /** The content key of [envelope], for the holder of [privateKey] whose raw public key is [recipientPublic]. */
    fun unwrapEnvelopeKey(envelope: ManualTransferKeyEnvelope, privateKey: PrivateKey, recipientPublic: ByteArray): ByteArray {
        val admission = envelope.admission
        // 65 bytes is an uncompressed P-256 point; 60 is the 12-byte nonce, the 32-byte key and
        // the 16-byte tag, as seal writes them.
        val ephemeralPublic = decodeFixed(65, admission.ephemeralPublicKey)
        val wrapped = decodeFixed(60, admission.wrappedKey)
        // ECDH with the ephemeral public key reproduces the secret seal derived. wrapKey also
        // binds the context and both public keys, so a wrong recipientPublic or an altered context
        // gives a different key, and the GCM check fails.
        val shared = ApprovalCrypto.ecdh(privateKey, ContactClipboardPublicKeySet.publicKeyFromRaw(ephemeralPublic))
        val key = wrapKey(shared, admission.context, ephemeralPublic, recipientPublic)
        return try {
            // Any decryption failure is reported only as manual_e2e_key_unwrap_failed. The caller
            // owns the returned content key.
            runCatching { aesGcmDecrypt(32, key, wrapped.copyOfRange(0, 12), wrapped.copyOfRange(12, 60), admission.context.hash()) }
                .getOrElse { throw ApiError("manual_e2e_key_unwrap_failed") }
        } finally {
            key.fill(0)
        }
    }

    fun decryptManifest(envelope: ManualTransferKeyEnvelope, contentKey: ByteArray): ManualTransferEncryptedManifest {
        // The bounds include the 12-byte nonce and 16-byte tag. The plaintext is therefore 45 to
        // 16429 bytes, and size - 28 below is that plain length.
        val manifest = decodeBounded(envelope.manifest, 73, 16457)
        val plain = runCatching {
            aesGcmDecrypt(manifest.size - 28, contentKey, manifest.copyOfRange(0, 12), manifest.copyOfRange(12, manifest.size), envelope.admission.context.hash())
        }.getOrElse { throw ApiError("manual_e2e_manifest_invalid") }
        // The plain bytes are zeroed even when parsing throws.
        return try { ManualTransferManifestParser.parseManifest(plain) } finally { plain.fill(0) }
    }

    /** Decrypts the payload [input] of [envelope] into [output]; [guard] runs before each chunk and throws to stop. */
    fun decryptStream(input: InputStream, output: OutputStream, envelope: ManualTransferKeyEnvelope, contentKey: ByteArray, guard: () -> Unit) {
        val admission = envelope.admission
        // The manifest is opened first so that its length and hash are known before any payload is
        // read.
        val manifest = decryptManifest(envelope, contentKey)
        val aad = admission.context.hash()
        val wireDigest = MessageDigest.getInstance("SHA-256")
        val plainDigest = MessageDigest.getInstance("SHA-256")
        val data = DataInputStream(input)
        val head = ByteArray(HEADER_SIZE)
        readWire(data, head)
        wireDigest.update(head)
        // Compares the first 9 bytes (magic, version and chunk size) against this side's own
        // header, so a payload sealed with a different chunk size is rejected.
        ensure("manual_e2e_payload_invalid", head.copyOfRange(0, 9).contentEquals(header(ByteArray(16)).copyOfRange(0, 9)))
        // Bytes 9 to 24 are the salt seal wrote, so the same stream key is derived.
        val streamKey = ApprovalCrypto.hkdf(contentKey, head.copyOfRange(9, HEADER_SIZE), ApprovalCrypto.encodeString("manual-transfer-payload"))
        try {
            // A stream shorter than admission.wireLength fails inside readWire; extra bytes fail
            // the end-of-stream check after the loop.
            var remaining = admission.wireLength - HEADER_SIZE
            var plainLength = 0L
            var index = 0
            while (true) {
                // The guard runs before every read, the last chunk included.
                guard()
                // Anything up to one full sealed chunk is treated as the last. For example, wire
                // length 25 + 2 × 1048592 + 16 gives two full reads, then 16 bytes. Because seal
                // always ends on a short chunk, a full-size final chunk is opened with the last
                // flag set and fails its tag check.
                val last = remaining <= CHUNK_SIZE + 16L
                // Fewer than 16 bytes cannot hold a tag. This also catches a negative remaining
                // when wireLength is below 25.
                ensure("manual_e2e_payload_invalid", remaining >= 16L)
                val sealed = ByteArray(if (last) remaining.toInt() else CHUNK_SIZE + 16)
                readWire(data, sealed)
                wireDigest.update(sealed)
                remaining -= sealed.size
                // The nonce comes from the running index, so a reordered, dropped or repeated
                // chunk fails authentication.
                val plain = runCatching { aesGcmDecrypt(sealed.size - 16, streamKey, chunkNonce(index++, last), sealed, aad) }
                    .getOrElse { throw ApiError("manual_e2e_payload_invalid") }
                plainDigest.update(plain)
                // Plain bytes reach output before the checks after the loop have run, so a caller
                // should keep the output only if the call returns.
                output.write(plain)
                plainLength += plain.size
                plain.fill(0)
                if (last) break
            }
            // Rejects trailing data and any wire bytes that differ from the hash in the admission.
            ensure("manual_e2e_payload_invalid", data.read() == -1 && hex(wireDigest.digest()) == admission.wireHash)
            ensure("manual_e2e_payload_invalid", plainLength == manifest.length && hex(plainDigest.digest()) == manifest.hash)
        } finally {
            streamKey.fill(0)
        }
    }

    /**
     * Written into the header and checked on read, so both sides must use the same value.
     */
    private const val CHUNK_SIZE = 1_048_576
    /**
     * 4 magic bytes + 1 version byte + 4 chunk-size bytes + a 16-byte salt = 25.
     */
    private const val HEADER_SIZE = 25

    private fun header(salt: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE).put("TBM1".toByteArray(Charsets.US_ASCII)).put(1).putInt(CHUNK_SIZE).put(salt).array()

    /**
     * Layout is the index big-endian in bytes 0 to 3 and the last flag in byte 7, with all other
     * bytes zero; the absolute put leaves the position alone.
     */
    private fun chunkNonce(index: Int, last: Boolean): ByteArray =
        ByteBuffer.allocate(12).putInt(index).put(7, if (last) 1 else 0).array()

    /**
     * A stream that ends early surfaces as manual_e2e_payload_invalid.
     */
    private fun readWire(input: DataInputStream, target: ByteArray) =
        runCatching { input.readFully(target) }.getOrElse { throw ApiError("manual_e2e_payload_invalid") }

    private fun wrapKey(shared: ByteArray, context: ManualTransferContext, ephemeralPublic: ByteArray, recipientPublic: ByteArray): ByteArray =
        try {
            // The salt is the hash of the context's canonical bytes, and the info binds both
            // public keys with their length prefixes.
            ApprovalCrypto.hkdf(
                shared,
                ApprovalCrypto.sha256(context.canonicalBytes()),
                ApprovalCrypto.transcript("manual-transfer-wrap", ApprovalCrypto.lengthPrefixed(ephemeralPublic), ApprovalCrypto.lengthPrefixed(recipientPublic)),
            )
        } finally {
            // The caller's shared secret is wiped whether derivation succeeds or throws, so it
            // cannot be reused after this call.
            shared.fill(0)
        }
}
