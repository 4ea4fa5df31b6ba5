/*
 * Describes encrypted content by length, hash and optional note, and serializes it to a fixed
 * binary layout.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto
import java.nio.ByteBuffer

data class ManualTransferEncryptedManifest(
    val length: Long,
    val hash: String,
    val note: String?
) {
    internal fun encode(): ByteArray {
        ManualTransferCrypto.ensure("manual_e2e_manifest_invalid", length in 0..1073741824L && (note == null || note.length <= 4096))
        // Drop the 4-byte length prefix; the length is written separately below.
        val noteBytes = note?.let(ApprovalCrypto::encodeString)?.let { it.copyOfRange(4, it.size) }
        // Big-endian layout is a 1 version byte, 8-byte length, 32-byte hash, 4-byte note size (-1
        // for no note), then note bytes, so a null note gives 45 bytes.
        return ByteBuffer.allocate(1 + 8 + 32 + 4 + (noteBytes?.size ?: 0))
            .put(1)
            .putLong(length)
            .put(ManualTransferCrypto.decodeHex(hash))
            .putInt(noteBytes?.size ?: -1)
            .apply { if (noteBytes != null) put(noteBytes) }
            .array()
    }

    companion object
}
