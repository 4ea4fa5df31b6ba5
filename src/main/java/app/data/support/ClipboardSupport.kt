package app.data.support

import java.util.UUID

/** Checks shared by the secure-share import store and its metadata. */
object ClipboardSupport {
    /** A UUID in its canonical lower-case form. */
    fun isUuid(value: String): Boolean =
        runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /** A single path segment without control characters, at most 255 UTF-8 bytes. */
    fun isValidFileName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() } &&
            name.toByteArray(Charsets.UTF_8).size <= 255

    /** The last path segment of [rawName] made valid, or "shared_file" when nothing valid is left. */
    fun sanitizeFileName(rawName: String): String {
        var name = rawName.substringAfterLast('/').substringAfterLast('\\').filterNot(Char::isISOControl).trim()
        while (name.toByteArray(Charsets.UTF_8).size > 255) name = name.dropLast(1)
        return name.takeIf(::isValidFileName) ?: "shared_file"
    }
}
