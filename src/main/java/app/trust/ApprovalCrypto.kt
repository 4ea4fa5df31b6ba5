/*
 * Builds the byte strings that get hashed, signed or compared. The encoders give fixed-width
 * fields (8-byte long, 4-byte int, 16-byte UUID) or length-prefixed ones, and transcript joins
 * them after a prefixed label. The input checks throw on any spelling other than the canonical
 * one, so equal values encode to equal bytes. Signatures move between the platform's DER form and
 * raw 64-byte R||S through the private DER helpers, and verifyRaw reports problems as false
 * instead of throwing.
 */
package app.trust

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * P-256 key coding, ECDH, HKDF-SHA256, ECDSA with fixed-width R||S signatures, SHA-256, and the
 * length-prefixed, domain-separated encodings that device approval and contact custody bind.
 * Integers are big-endian; a length prefix is four bytes.
 */
object ApprovalCrypto {
    /**
     * A four-byte big-endian length comes first, then the bytes. An empty array gives 00 00 00 00;
     * a 3-byte array gives 00 00 00 03 and the three bytes.
     */
    fun lengthPrefixed(value: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + value.size).putInt(value.size).put(value).array()

    fun encodeString(value: String): ByteArray = lengthPrefixed(value.toByteArray(Charsets.UTF_8))

    /** Strict UTF-8: malformed bytes throw instead of becoming replacement characters. */
    fun decodeString(value: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value))
            .toString()

    fun encodeLong(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

    fun encodeInt(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

    fun encodeUuid(value: String): ByteArray {
        val uuid = UUID.fromString(value)
        return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }

    /** The length-prefixed label, then the parts as given. */
    fun transcript(label: String, vararg parts: ByteArray): ByteArray =
        ByteArrayOutputStream().apply {
            write(encodeString(label))
            // Parts are written without a prefix, so a variable-length part must arrive already
            // prefixed, through encodeString or lengthPrefixed.
            parts.forEach { write(it) }
        }.toByteArray()

    fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

    /** HKDF-SHA256 (RFC 5869) with a 32-byte output. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // This is the extract step. An empty salt becomes 32 zero bytes, which is SHA-256's output
        // length, as RFC 5869 specifies.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // This is the expand step for one block: T(1) = HMAC(PRK, info || 0x01), which is exactly
        // the 32 bytes returned. The PRK is zeroed afterwards.
        mac.update(1)
        return mac.doFinal().also { prk.fill(0) }
    }

    fun ecdh(privateKey: PrivateKey, publicKey: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            doPhase(publicKey, true)
            generateSecret()
        }

    fun publicKeyFromSpki(encoded: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))

    fun privateKeyFromPkcs8(encoded: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(encoded))

    /** DER ECDSA signature to 64-byte R||S. */
    fun derToRawSignature(der: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(der)
        require(input.get() == 0x30.toByte())
        readDerLength(input)
        // R is read before S, and no bytes may remain after S. readDerInteger brings each value to
        // 32 bytes.
        return readDerInteger(input) + readDerInteger(input).also { require(!input.hasRemaining()) }
    }

    /** Verifies a 64-byte R||S SHA256withECDSA signature; a malformed signature gives false. */
    fun verifyRaw(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        if (signature.size != 64) return false
        // Each 32-byte half becomes a minimal positive DER INTEGER, and the pair is wrapped in a
        // SEQUENCE. Exceptions from a bad key or signature are caught and become false.
        val der = derInteger(signature.copyOfRange(0, 32)) + derInteger(signature.copyOfRange(32, 64))
        return runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(data)
                verify(byteArrayOf(0x30) + derLength(der.size) + der)
            }
        }.getOrDefault(false)
    }

    /** Twelve decimal digits in three groups, taken from SHA-256 of [value]. */
    fun securityCode(value: ByteArray): String {
        // The first 8 hash bytes are read as an unsigned number and reduced mod 10^12, then
        // zero-padded. For example, a remainder of 12345 shows as 0000 0001 2345.
        val number = BigInteger(1, sha256(value).copyOfRange(0, 8)).mod(BigInteger.TEN.pow(12))
        return "%012d".format(Locale.ROOT, number).chunked(4).joinToString(" ")
    }

    /** Canonical relay origin: lower-case scheme and host, default port dropped, no path. */
    fun canonicalOrigin(value: String): String {
        val uri = URI(value.trim())
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        require(scheme == "https" || scheme == "http") { "Relay origin must be http(s)." }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")
        val host = requireNotNull(uri.host) { "Relay origin has no host." }.lowercase(Locale.ROOT)
        // The port is kept only when it is explicit and not the scheme's default. HTTPS with host
        // Relay.Example on port 443 gives lower-case scheme and host with no port, while port 8443
        // would add :8443.
        val port = uri.port.takeUnless { it == -1 || (scheme == "https" && it == 443) || (scheme == "http" && it == 80) }
        return "$scheme://$host" + (port?.let { ":$it" } ?: "")
    }

    fun requireValidParticipantId(value: String) {
        // The id is round-tripped through UUID, so only UUID.toString's lower-case hyphenated form
        // passes. Upper-case hex or dropped leading zeros throw.
        require(UUID.fromString(value).toString() == value) { "Participant id is not canonical." }
    }

    /** Unpadded URL-safe Base64 of exactly [size] bytes, in its one canonical spelling. */
    fun decodeBase64Exact(size: Int, value: String): ByteArray {
        val decoded = Base64.getUrlDecoder().decode(value)
        // Re-encoding and comparing rejects padding and non-zero unused final bits. For example,
        // 32 bytes must arrive as exactly 43 characters.
        require(decoded.size == size && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
        return decoded
    }

    fun decodeBase64Bounded(value: String, minSize: Int, maxSize: Int): ByteArray {
        // The text is capped before decoding at the unpadded length of maxSize bytes. For maxSize
        // 32 that is (128 + 2) / 3 = 43 characters.
        require(value.length <= (maxSize * 4 + 2) / 3)
        val decoded = Base64.getUrlDecoder().decode(value)
        require(decoded.size in minSize..maxSize)
        return decodeBase64Exact(decoded.size, value)
    }

    private fun readDerLength(input: ByteBuffer): Int {
        val first = input.get().toInt() and 0xff
        if (first < 0x80) return first
        require(first == 0x81)
        return input.get().toInt() and 0xff
    }

    private fun readDerInteger(input: ByteBuffer): ByteArray {
        require(input.get() == 0x02.toByte())
        val bytes = ByteArray(readDerLength(input)).also(input::get)
        val value = BigInteger(1, bytes)
        require(value.bitLength() <= 256)
        // BigInteger adds a zero sign byte when the top bit is set, giving 33 bytes, and that byte
        // is trimmed. Shorter values are left-padded, so a 31-byte R gets one zero byte in front.
        val raw = value.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        return ByteArray(32 - raw.size) + raw
    }

    private fun derInteger(raw: ByteArray): ByteArray {
        // The minimal two's-complement form gets a 0x00 prefix when the top bit is set, so DER
        // reads the value as positive. Such a half encodes as 02 21 00 followed by the 32 bytes.
        val value = BigInteger(1, raw).toByteArray()
        return byteArrayOf(0x02) + derLength(value.size) + value
    }

    private fun derLength(size: Int): ByteArray =
        if (size < 0x80) byteArrayOf(size.toByte()) else byteArrayOf(0x81.toByte(), size.toByte())
}
