/*
 * Converts EC key material to compact forms: base64url without padding, and the private scalar as
 * a fixed 32-byte big-endian array.
 */
package app.trust

import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.util.Base64

object EcKeyCodec {
    fun encodeBase64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // Returns the private scalar as exactly 32 big-endian bytes, wiping the intermediate copy.
    fun privateKeyScalar(key: PrivateKey): ByteArray {
        // A key that is not an ECPrivateKey fails this cast with ClassCastException.
        val scalar = (key as ECPrivateKey).s
        require(scalar.signum() > 0 && scalar.bitLength() <= 256)
        val source = scalar.toByteArray()
        return ByteArray(32).also { target ->
            try {
                // toByteArray may add a sign byte or drop leading zeros. A 33-byte source copies
                // from index 1, while a 31-byte source lands at index 1 and leaves target[0] zero.
                val sourceOffset = maxOf(0, source.size - target.size)
                val count = minOf(source.size, target.size)
                source.copyInto(
                    destination = target,
                    destinationOffset = target.size - count,
                    startIndex = sourceOffset,
                    endIndex = sourceOffset + count,
                )
            } finally {
                source.fill(0)
            }
        }
    }
}
