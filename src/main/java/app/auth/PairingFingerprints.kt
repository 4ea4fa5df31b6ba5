/*
 * Derives a short hex fingerprint from a Base64 public key, with a null-returning variant for
 * blank or invalid input.
 */
package app.auth

import java.security.MessageDigest
import java.util.Base64

internal object PairingFingerprints {
    private val fingerprintSalt = "sampleapp-pairing-fingerprint-v1".toByteArray(Charsets.UTF_8)

    /** Fingerprint of a public key: eight groups taken from a salted SHA-512 digest. */
    internal fun fingerprint(publicKeyBase64: String): String {
        val publicKey = Base64.getDecoder().decode(publicKeyBase64.trim())
        // The 0x1F byte separates the fixed salt from the key bytes.
        val material = fingerprintSalt + byteArrayOf(0x1F) + publicKey
        val sha512 = MessageDigest.getInstance("SHA-512").digest(material)
        // Only the first 8 of 64 digest bytes are shown, e.g. bytes 10 and 255 become "0A FF".
        return (0 until 8).joinToString(" ") {
            (sha512[it].toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
        }
    }

    internal fun String?.safeFingerprint(): String? =
        try {
            this?.takeIf { it.isNotBlank() }?.let(::fingerprint)
        } catch (e: IllegalArgumentException) {
            null
        }
}
