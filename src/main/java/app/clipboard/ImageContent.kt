/*
 * Clipboard payload of PNG bytes, printed by content, not reference.
 */
package app.clipboard

data class ImageContent(val pngBytes: ByteArray) : ClipboardPayload {
    override fun toString(): String = "Image(pngBytes=" + pngBytes.contentToString() + ")"
}
