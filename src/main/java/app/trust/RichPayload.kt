/*
 * Marks a snapshot that decoded with rich text, printed through its own toString.
 */
package app.trust

internal data class RichPayload(val bundle: ClipboardSnapshot) {
    override fun toString(): String = "Rich(bundle=$bundle)"
}
