/*
 * Holds sanitized clipboard HTML with semantic and optional tabular plain text.
 */
package app.trust

data class SanitizedClipboardHtml(
    val html: String,
    val semanticPlainText: String,
    val tabularPlainText: String?,
)
