/*
 * Decrypts a chunked AES-GCM payload lazily as it is read. Each frame is a 4-byte length, a
 * 12-byte nonce and ciphertext, authenticated with data built from the metadata and chunk index.
 * Plaintext is hashed as it is buffered. After chunkCount frames, the stream checks for trailing
 * bytes and verifies total length and SHA-256 hex against metadata. Any mismatch throws from
 * require or doFinal instead of returning -1.
 */
package com.pritabex.app.data.repository

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class PayloadStream(
    private val aadBuilder: SecureShareImportStore,
    payload: BufferedInputStream,
    private val metadata: SecureShareImportMetadata,
    private val key: ByteArray
) : FilterInputStream(payload) {
    private var chunkIndex = 0
    private var chunk = ByteArray(0)
    private var chunkPos = 0
    private val digest = MessageDigest.getInstance("SHA-256")
    private var bytesRead = 0L
    /**
     * Set once end checks pass, so later reads return -1 without calling digest() again.
     */
    private var finished = false

    override fun read(): Int {
        val one = ByteArray(1)
        // Masking with 0xff maps byte -1 to 255, so only end-of-stream yields -1.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, off: Int, len: Int): Int {
        require(off >= 0 && len >= 0 && off <= buffer.size - len)
        if (len == 0) return 0
        // A loop, since a final chunk can decrypt to zero bytes and leave the buffer still empty.
        while (chunkPos == chunk.size) {
            if (chunkIndex == metadata.chunkCount) {
                if (finished) return -1
                // Any byte after the last frame fails.
                require(`in`.read() == -1)
                require(bytesRead == metadata.payloadLength)
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                require(hash == metadata.payloadSha256)
                finished = true
                return -1
            }
            val input = DataInputStream(`in`)
            val ciphertextLength = input.readInt()
            // Read exactly one authenticated ciphertext frame before processing it.
            require(ciphertextLength in 16..1048592)
            val nonce = ByteArray(12).also { input.readFully(it) }
            val ciphertext = ByteArray(ciphertextLength).also { input.readFully(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, nonce)
            )
            // The chunk index in the AAD makes reordered frames fail authentication.
            cipher.updateAAD(aadBuilder.buildAuthenticatedData(metadata, chunkIndex))
            val plaintext = cipher.doFinal(ciphertext)
            // Example: payloadLength 2500000 and chunkCount 3 give a last chunk of 2500000 -
            // 2097152 = 402848.
            val expectedLength = if (chunkIndex == metadata.chunkCount - 1) {
                (metadata.payloadLength - chunkIndex.toLong() * 1048576).toInt()
            } else {
                1048576
            }
            require(plaintext.size == expectedLength)
            digest.update(plaintext)
            bytesRead += plaintext.size
            chunk = plaintext
            chunkPos = 0
            chunkIndex++
        }
        // A request spanning chunks returns a short count, as InputStream permits.
        val count = minOf(len, chunk.size - chunkPos)
        chunk.copyInto(buffer, off, chunkPos, chunkPos + count)
        chunkPos += count
        return count
    }

}
