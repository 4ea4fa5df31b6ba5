package security

import app.trust.ApprovalCrypto
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals and opens account clipboard payloads with the 32-byte account key. The payload key is
 * HKDF-SHA256 of the account key (salt: account id, info: the payload label); AES-256-GCM with a
 * 12-byte nonce. Bound payloads start with [BOUND_MAGIC] and bind account, event id, content
 * type, sender platform and sender device; legacy payloads are nonce and ciphertext binding only
 * account and event id, under the sync label.
 */
object ClipboardCipher {
    private val BOUND_MAGIC = byteArrayOf(0x50, 0x42, 0x43, 0x02)
    private const val NONCE_BYTES = 12
    private const val PLATFORM = "android"

    fun isBoundFormat(input: ByteArray): Boolean =
        input.size > BOUND_MAGIC.size + NONCE_BYTES && input.copyOfRange(0, BOUND_MAGIC.size).contentEquals(BOUND_MAGIC)

    /** Seals as a bound payload sent from this (Android) device. */
    fun encrypt(
        plain: ByteArray, accountKey: ByteArray, accountId: String, clientEventId: String,
        contentType: String, deviceId: String, label: String,
    ): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, accountKey, accountId, label, nonce,
            aad(accountId, clientEventId, contentType, PLATFORM, deviceId)).doFinal(plain)
        return BOUND_MAGIC + nonce + sealed
    }

    fun openBound(
        input: ByteArray, accountKey: ByteArray, accountId: String, clientEventId: String,
        contentType: String, senderPlatform: String, senderDeviceId: String, label: String,
    ): ByteArray {
        require(isBoundFormat(input)) { "not a bound clipboard payload" }
        val nonce = input.copyOfRange(BOUND_MAGIC.size, BOUND_MAGIC.size + NONCE_BYTES)
        return cipher(Cipher.DECRYPT_MODE, accountKey, accountId, label, nonce,
            aad(accountId, clientEventId, contentType, senderPlatform, senderDeviceId))
            .doFinal(input, BOUND_MAGIC.size + NONCE_BYTES, input.size - BOUND_MAGIC.size - NONCE_BYTES)
    }

    fun openLegacy(input: ByteArray, accountKey: ByteArray, accountId: String, clientEventId: String): ByteArray {
        require(input.size > NONCE_BYTES) { "clipboard payload too short" }
        return cipher(Cipher.DECRYPT_MODE, accountKey, accountId, "account-clipboard-sync-v1",
            input.copyOfRange(0, NONCE_BYTES), aad(accountId, clientEventId))
            .doFinal(input, NONCE_BYTES, input.size - NONCE_BYTES)
    }

    private fun aad(vararg parts: String): ByteArray = parts.joinToString("\u001f").toByteArray(Charsets.UTF_8)

    private fun cipher(mode: Int, accountKey: ByteArray, accountId: String, label: String, nonce: ByteArray, aad: ByteArray): Cipher {
        require(accountKey.size == 32) { "account key must be 32 bytes" }
        val key = ApprovalCrypto.hkdf(accountKey, accountId.toByteArray(Charsets.UTF_8), label.toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            key.fill(0)
        }
    }
}
