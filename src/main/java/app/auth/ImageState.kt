/*
 * Preview state holding PNG bytes; toString prints every byte value.
 */
package app.auth

/** PNG image bytes. */
 data class ImageState(val pngBytes: ByteArray) : PreviewState {
    override fun toString(): String = "Image(pngBytes=${pngBytes.contentToString()})"
}
