/*
 * Recognises clipboard text that is the Base64 form of a fixed byte prefix followed by a
 * serialized ClipboardCodec bundle. decode returns the bundle only when it holds rich text. Every
 * other outcome, including inputs that carry the prefix but are malformed, yields null.
 */
package app.trust

import app.clipboard.codec.ClipboardCodec

import java.util.Base64

internal object RichClipboardCodec {
    private val prefixBytes = "pritabex-rich-clipboard-v1:".toByteArray(Charsets.UTF_8)
    /**
     * The prefix is cut to a multiple of 3 bytes so that its Base64 form is a fixed leading string
     * of any valid encoding. The 27-byte prefix encodes to 36 characters.
     */
    private val encodedPrefix =
        Base64.getEncoder().encodeToString(
            prefixBytes.copyOf(prefixBytes.size / 3 * 3),
        )

    // Upper bound on the encoded length of a rich clipboard value.
    private val maxEncodedLength =
        (prefixBytes.size + 1_048_578) /
            3 *
            4

    fun decode(value: String): ClipboardSnapshot? {
        val result: Any? =
            run {
                if (value.isEmpty()) {
                    return@run null
                }
                val trimmed = value.trim()
                val hasPrefix = trimmed.startsWith(encodedPrefix)
                if (trimmed.length > maxEncodedLength) {
                    // EmptyRichBundle and null both end as null at the return below.
                    return@run if (hasPrefix) {
                        EmptyRichBundle
                    } else {
                        null
                    }
                }
                val payload =
                    try {
                        Base64.getDecoder().decode(trimmed)
                    } catch (e: IllegalArgumentException) {
                        return@run if (hasPrefix) EmptyRichBundle else null
                    }
                var content: ByteArray? = null
                try {
                    if (
                        payload.size < prefixBytes.size ||
                        !payload.copyOfRange(0, prefixBytes.size).contentEquals(prefixBytes)
                    ) {
                        return@run if (hasPrefix) EmptyRichBundle else null
                    }
                    // The input must be the canonical encoding of its own bytes. The comparison
                    // uses the untrimmed value, so surrounding whitespace fails it even though the
                    // trimmed form decoded.
                    if (Base64.getEncoder().encodeToString(payload) != value) {
                        return@run EmptyRichBundle
                    }
                    content =
                        payload.copyOfRange(
                            prefixBytes.size,
                            payload.size,
                        )
                    val bundle = ClipboardCodec.parseBundle(content)
                    if (bundle.hasRichText()) RichPayload(bundle) else EmptyRichBundle
                } catch (e: IllegalArgumentException) {
                    if (hasPrefix) EmptyRichBundle else null
                } finally {
                    // Wipe decoded clipboard bytes.
                    payload.fill(0)
                    content?.fill(0)
                }
            }
        // Only a RichPayload carries a result; anything else maps to null.
        return (result as? RichPayload)?.bundle
    }

}
