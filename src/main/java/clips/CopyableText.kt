package clips

import com.pritabex.app.data.model.ClipboardRecentEvent

/** The text a recent clip puts on the clipboard, or null when it has none to give. */
fun ClipboardRecentEvent?.copyableText(): String? {
    // Encrypted events and content that is not text/plain (compared case-insensitively)
    // never yield text.
    if (this == null || encrypted || !contentType.equals("text/plain", ignoreCase = true)) {
        return null
    }
    val text = text?.takeIf { it.isNotEmpty() } ?: return null
    // A textLength of zero or less counts as unknown and is accepted; otherwise it must
    // match exactly. For example, textLength 5 with text "hell" returns null.
    return text.takeIf { textLength <= 0 || textLength == it.length }
}
