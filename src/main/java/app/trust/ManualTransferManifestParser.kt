/*
 * Reads a binary manual-transfer manifest into a ManualTransferEncryptedManifest. The header is a
 * version byte of 1, a big-endian long total size, 32 key bytes and an int note length. An
 * optional UTF text note follows the header.
 */
package app.trust

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest

import java.nio.ByteBuffer

internal object ManualTransferManifestParser {
    fun parseManifest(value: ByteArray): ManualTransferEncryptedManifest = ManualTransferCrypto.run {
        // Fixed header: version byte, total size, 32-byte key and note length.
        ensure("manual_e2e_manifest_invalid", value.size >= 45 && value[0] == 1.toByte())
        val input = ByteBuffer.wrap(value)
        input.get()
        val totalBytes = input.long
        val keyBytes = ByteArray(32)
        input.get(keyBytes)
        val noteBytes = input.int
        // A note length of -1 means there is no note, so the input must be exactly 45 bytes.
        // Otherwise the length is 0..16384 and must account for every remaining byte, so trailing
        // bytes are rejected.
        ensure(
            "manual_e2e_manifest_invalid",
            totalBytes in 0..1_073_741_824L &&
                (
                    (noteBytes == -1 && value.size == 45) ||
                        (noteBytes in 0..16_384 && value.size == 45 + noteBytes)
                    ),
        )
        val note = if (noteBytes == -1) {
            null
        } else {
            ApprovalCrypto.decodeString(value.copyOfRange(45, value.size))
        }
        // The limit is on decoded characters, separate from the 16384-byte cap.
        ensure("manual_e2e_note_invalid", note == null || note.length <= 4096)
        ManualTransferEncryptedManifest(
            length = totalBytes,
            hash = hex(keyBytes),
            note = note,
        )
    }
}
