/*
 * Clipboard payload wrapping a ClipboardSnapshot, printed with a Rich prefix.
 */
package app.clipboard

import app.trust.ClipboardSnapshot

data class RichContent(val bundle: ClipboardSnapshot) : ClipboardPayload {
    override fun toString(): String = "Rich(bundle=" + bundle + ")"
}
