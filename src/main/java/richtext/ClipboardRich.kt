package richtext

import app.clipboard.codec.ClipboardCodec
import java.io.Closeable
import java.util.Base64

/** Frame of a rich clipboard payload: [HEADER] followed by a canonical clipboard bundle. */
object RichPayloadFormat {
    val HEADER = "tb-rich-v1\n".toByteArray(Charsets.UTF_8)
}

/** An opened rich payload: the plain text and its sanitized HTML, if any. */
class ClipboardRichContent(val plainText: String, val richHtml: String?) : Closeable {
    override fun close() = Unit
}

object ClipboardRichCodec {
    /** Opens a rich payload sent as base64 of the framed bundle; null when it is not one. */
    fun decode(framedBase64: String): ClipboardRichContent? = runCatching {
        val framed = Base64.getDecoder().decode(framedBase64.trim())
        val header = RichPayloadFormat.HEADER
        if (framed.size <= header.size || !framed.copyOfRange(0, header.size).contentEquals(header)) return null
        val bundle = ClipboardCodec.parseBundle(framed.copyOfRange(header.size, framed.size))
        ClipboardRichContent(bundle.sourceLabel, bundle.richText)
    }.getOrNull()
}
