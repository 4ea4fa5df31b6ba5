package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import app.trust.ManualTransferCrypto
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Share-link encryption (version 1): the relay stores the 12-byte nonce followed by the AES-256-GCM
 * ciphertext of the file; the key travels only in the link's fragment. With the same keys a file
 * encrypts to the same bytes, so a resumed upload lines up with the chunks already sent.
 */
object ShareLinkCrypto {
    private const val OVERHEAD = 12L + 16L

    class EncryptedShareFile(val encryptedBytes: Long, val digest: String, val header: String)

    /** The largest plain file that fits in [maxWireBytes] once encrypted. */
    fun wireSize(maxWireBytes: Long): Long = (maxWireBytes - OVERHEAD).coerceAtLeast(0L)

    /** A fresh content key and nonce. */
    fun newKeys(): Pair<ByteArray, ByteArray> =
        java.security.SecureRandom().let { random ->
            ByteArray(32).also(random::nextBytes) to ByteArray(12).also(random::nextBytes)
        }

    fun fragment(key: ByteArray): String =
        "#k=" + Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun encryptFile(
        resolver: ContentResolver,
        source: Uri,
        destination: File,
        filename: String,
        plaintextBytes: Long,
        batchFingerprint: String,
        key: ByteArray,
        nonce: ByteArray,
    ): EncryptedShareFile {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plainDigest = MessageDigest.getInstance("SHA-256")
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        val input = resolver.openInputStream(source) ?: throw ShareLinksException("Could not read the selected file")
        input.use { stream ->
            DigestOutputStream(destination.outputStream(), digest).use { out ->
                out.write(nonce)
                CipherOutputStream(out, cipher).use { sealed ->
                    val buffer = ByteArray(81_920)
                    while (true) {
                        val n = stream.read(buffer)
                        if (n < 0) break
                        read += n
                        plainDigest.update(buffer, 0, n)
                        sealed.write(buffer, 0, n)
                    }
                }
            }
        }
        // The file must still be the one that was measured and named.
        if (read != plaintextBytes || ManualTransferCrypto.base64(plainDigest.digest()) != batchFingerprint || filename.isBlank()) {
            throw ShareLinksException("The selected file changed before it was sent")
        }
        return EncryptedShareFile(destination.length(), ManualTransferCrypto.base64(digest.digest()), fragment(key))
    }
}
