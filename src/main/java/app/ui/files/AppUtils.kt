package app.ui.files

object AppUtils {
    /** The trimmed value, or null when it is null or blank. */
    fun trimToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
