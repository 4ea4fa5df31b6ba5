/*
 * Holds four size-unit label strings.
 */
package app.auth

/** Size-unit labels. */
private data class FileSizeUnits(
    val bytes: String,
    val kb: String,
    val mb: String,
    val gb: String,
) {
    override fun toString(): String = "FileSizeUnits(bytes=$bytes$kb$mb$gb)"

    companion object {
        init {
            FileSizeUnits("", "", "", "")
        }
    }
}
