package app.trust

import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * Checks and codings of the manual (contact) file transfer. Each failed check throws
 * [ManualTransferException] with its `manual_e2e_*` code. Hashes travel as lower-case hex, keys
 * and signatures as standard Base64.
 */
object ManualTransferCrypto {
    fun ensure(code: String, condition: Boolean) {
        if (!condition) throw ManualTransferException(code)
    }

    /** A canonical (lower-case) UUID. */
    fun validateId(value: String) =
        ensure("manual_e2e_id_invalid", runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false))

    /** A server-issued user or device id: 1 to 128 printable characters. */
    fun validateUserId(value: String) =
        ensure("manual_e2e_id_invalid", value.length in 1..128 && value.none { it.isISOControl() || it.isWhitespace() })

    fun hex(value: ByteArray): String = value.joinToString("") { "%02x".format(Locale.ROOT, it) }

    /** A 32-byte hash in lower-case hex. */
    fun decodeHex(value: String): ByteArray {
        ensure("manual_e2e_hash_invalid", value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
        return ByteArray(32) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun base64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

    fun decodeBounded(value: String, minSize: Int, maxSize: Int): ByteArray {
        val decoded = runCatching { Base64.getDecoder().decode(value) }.getOrNull()
        ensure("manual_e2e_encoding_invalid", decoded != null && decoded.size in minSize..maxSize && base64(decoded) == value)
        return decoded!!
    }

    fun decodeFixed(size: Int, value: String): ByteArray = decodeBounded(value, size, size)

    /** [signature] is Base64 of a 64-byte R||S signature by the raw P-256 key [publicKey]. */
    fun verifySignature(publicKey: ByteArray, data: ByteArray, signature: String) {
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
}
