package app.auth

import android.content.ClipData
import android.content.Context
import app.clipboard.codec.ClipboardCodec
import app.trust.HtmlClipboardUtil

/**
 * What a clip sends as: a PNG image when it holds one, else its text with the sanitized HTML
 * beside it. An empty clip throws IllegalArgumentException.
 */
fun ClipboardOps.readClipPayload(context: Context, clip: ClipData?): ClipPayload {
    val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: throw IllegalArgumentException("The clipboard is empty")
    val uri = item.uri
    if (uri != null && clip.description.hasMimeType("image/png")) {
        return PngImage(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
    val text = item.coerceToText(context)?.toString()?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("The clipboard holds no text")
    val html = item.htmlText?.let { HtmlClipboardUtil.sanitize(it).html }?.takeIf { it.isNotBlank() }
    return RichText(ClipboardCodec.createBundle(text, html), item.htmlText != null && html == null)
}
