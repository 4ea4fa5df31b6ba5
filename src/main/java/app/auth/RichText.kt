/*
 * Clip payload wrapping a text bundle and whether rich content was discarded; toString shows both.
 */
package app.auth

import app.trust.ClipboardSnapshot

internal data class RichText(
    val bundle: ClipboardSnapshot,
    val richWasDiscarded: Boolean
) : ClipPayload {
    override fun toString(): String = "Text(bundle=$bundle, richWasDiscarded=$richWasDiscarded)"
}
