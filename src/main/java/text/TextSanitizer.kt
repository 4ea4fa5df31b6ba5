package text

object TextSanitizer {
    /** The text without control characters and surrounding blanks. */
    fun sanitize(value: String): String = value.filterNot { it.isISOControl() }.trim()
}
