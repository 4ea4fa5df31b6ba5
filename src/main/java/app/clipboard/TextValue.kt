package app.clipboard

/** Clipboard payload carrying plain text. */
data class TextValue(val value: String) : ClipboardPayload {
    /**
     * Overridden so the string reads Text(...) instead of the data class name.
     */
    override fun toString(): String = "Text(value=$value)"
}
