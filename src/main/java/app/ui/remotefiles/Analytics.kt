package app.ui.remotefiles

import android.content.ClipData

import android.content.ContentResolver
import android.net.Uri
import com.google.gson.JsonParser
import app.join.AppHelpers
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.File

object Analytics {
    /** The text of a clip item (CaseFunction0 case 24 reads the first item's). */
    fun itemText(item: ClipData.Item): String? = item.text?.toString()

    /** A named event: reported like a failure ([report]). */
    @JvmStatic
    fun logEvent(event: String) = report(event)

    /** Reports a named failure that the caller otherwise swallows. */
    fun report(event: String) {
        Sentry.captureMessage(event, SentryLevel.WARNING)
    }

    /** The relay's error code from a JSON error body ({"error": ...} or {"code": ...}), if any. */
    fun errorCode(rawError: String?): String? =
        runCatching {
            val json = JsonParser.parseString(rawError.orEmpty()).asJsonObject
            (json.get("error") ?: json.get("code"))?.takeUnless { it.isJsonNull }?.asString
        }.getOrNull()

    fun forbiddenDevicesMessage(rawError: String?): String =
        if (errorCode(rawError) == "folder_access_denied") {
            "This account has no approved access to that computer's folder."
        } else {
            "Access to this computer was denied."
        }

    /** Text for a refused browse request or status poll. */
    fun browseErrorMessage(status: Int, rawError: String?): String =
        when (status) {
            401 -> "Session expired. Sign in again before browsing this computer."
            403 -> forbiddenDevicesMessage(rawError)
            404 -> "This computer is no longer available. Refresh the device list."
            else -> "The browse request failed (HTTP $status)"
        }

    /** The last path segment of [fileName], or null when it is blank, "." / ".." or holds control characters. */
    fun sanitizeFileName(fileName: String): String? =
        File(fileName).name.takeIf { it.isNotBlank() && it != "." && it != ".." && it.none(Char::isISOControl) }

    /** Removes a Downloads entry that was inserted but never finished. */
    fun discardPendingEntry(resolver: ContentResolver, entry: Uri) {
        runCatching { resolver.delete(entry, null, null) }
    }

    /** The extension of [fileName] with its dot (".pdf"), "" when it has none, or null for an unusable name. */
    fun safeExtension(fileName: String): String? {
        val name = sanitizeFileName(fileName) ?: return null
        val extension = name.substringAfterLast('.', "")
        return if (extension.isNotEmpty() && extension.length <= 16 && extension.all(Char::isLetterOrDigit)) ".$extension" else ""
    }

    /** True when [file] has [expectedSize] bytes whose SHA-256 is [expectedSha256]; otherwise the file is deleted. */
    fun verifyIntegrity(file: File, expectedSize: Long, expectedSha256: String): Boolean =
        AppHelpers.verifyOrDelete(file, expectedSize, expectedSha256)

    fun deleteTempFile(file: File?) {
        runCatching { file?.delete() }
    }

    /**
     * Moves a verified temp download to [localName] (last path segment only) in the same folder,
     * replacing an older copy, and returns the final file.
     */
    fun finalizeTempDownload(target: File, localName: String, mimeType: String): File {
        val name = File(localName).name.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "download"
        val destination = File(target.parentFile, name)
        if (destination.exists()) destination.delete()
        if (!target.renameTo(destination)) {
            target.copyTo(destination, overwrite = true)
            target.delete()
        }
        return destination
    }

    /** Runs a file import's [task] between [start] (taking the foreground lease) and [stop] (releasing it), stop also on failure. */
    suspend fun <T> runTransfer(start: () -> Unit, stop: () -> Unit, task: suspend () -> T): T =
        app.ui.files.runInForegroundService(start, stop, task)
}
