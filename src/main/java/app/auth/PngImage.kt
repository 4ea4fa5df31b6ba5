/*
 * Carries PNG bytes as a clip payload; toString lists every byte value.
 */
package app.auth

data class PngImage(val pngBytes: ByteArray) : ClipPayload {
    override fun toString(): String = "Image(pngBytes=${pngBytes.contentToString()})"
}
