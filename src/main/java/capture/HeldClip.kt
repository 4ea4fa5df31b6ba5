package capture

import app.clipboard.ClipboardPayload
import app.clipboard.ImageContent
import app.clipboard.RichContent
import app.clipboard.TextValue

/** A clip held as the payload it sends as; closing wipes a text bundle's bytes. */
class HeldClip(override val payload: ClipboardPayload) : CapturedClip {
    /** The relay refuses a clipboard payload over 4 MiB of Base64 (payload_too_large). */
    override fun isLarge(): Boolean {
        val size = when (payload) {
            is ImageContent -> payload.pngBytes.size
            is RichContent -> payload.bundle.copyBundleBytes().size
            is TextValue -> payload.value.toByteArray(Charsets.UTF_8).size
        }
        return (size + 2L) / 3 * 4 > 4 * 1024 * 1024
    }

    override fun close() {
        (payload as? RichContent)?.bundle?.close()
    }
}
