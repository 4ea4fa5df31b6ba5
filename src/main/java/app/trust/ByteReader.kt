/*
 * A cursor over fields written in ApprovalCrypto.lengthPrefixed's layout. Callers set buffer and
 * position before reading.
 */
package app.trust

import java.nio.ByteBuffer

/** Reads four-byte big-endian length-prefixed fields from [buffer], starting at [position]. */
class ByteReader {
    var buffer: ByteArray = ByteArray(0)
    var position: Int = 0

    fun readLengthPrefixed(maxSize: Int): ByteArray {
        require(buffer.size - position >= 4)
        val size = ByteBuffer.wrap(buffer, position, 4).int
        // position moves only after both checks pass. From 0, the bytes 00 00 00 02 A B return A B
        // and leave position at 6.
        require(size in 0..maxSize && buffer.size - position - 4 >= size)
        position += 4
        return buffer.copyOfRange(position, position + size).also { position += size }
    }
}
