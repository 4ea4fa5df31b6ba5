/*
 * Turns HTTP statuses and exceptions into localized error strings and reports each failure. Both
 * entry points pick an ErrorKind, from the status or from classify's walk of the cause chain, then
 * call reportError and look up the kind's string through toStringRes. Generic and server kinds are
 * sent once per kind and call site, tracked in a process-wide set; cleanMessage strips status tags
 * from raw exception text.
 */
package app.auth

import android.content.Context
import android.util.Log

import androidx.annotation.StringRes

import com.pritabex.app.R

import io.sentry.Breadcrumb
import io.sentry.Sentry

import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.SSLException

internal object ErrorMessages {

    /** Markers already reported, so each kind and call site is reported once. */
    private val reportedErrors = ConcurrentHashMap.newKeySet<String>()

    fun httpErrorMessage(
        context: Context,
        status: Int,
    ): String {
        // Branches are tried in order, so 504 gives TIMEOUT before the 500..599 range, while 400
        // falls to GENERIC.
        val kind = when (status) {
            401 -> ErrorKind.SESSION
            403 -> ErrorKind.FORBIDDEN
            404, 410 -> ErrorKind.NOT_FOUND
            408, 504 -> ErrorKind.TIMEOUT
            429 -> ErrorKind.BUSY
            in 500..599 -> ErrorKind.SERVER
            else -> ErrorKind.GENERIC
        }
        reportError("remote_download", "HTTP $status", "HTTP", kind)
        return context.getString(kind.toStringRes())
    }

    fun throwableErrorMessage(
        context: Context,
        e: Throwable,
        where: String,
    ): String {
        val kind = classify(e)
        reportError(where, "${e.javaClass.simpleName}: ${e.message}", e.javaClass.simpleName, kind)
        return context.getString(kind.toStringRes())
    }

    /**
     * Like [throwableErrorMessage], but a generic outcome shows the cleaned exception message,
     * falling back to [fallbackRes].
     */
    fun throwableErrorMessageOrDefault(
        context: Context,
        e: Throwable,
        where: String,
        @StringRes fallbackRes: Int,
    ): String {
        val kind = classify(e)
        // Specific kinds share throwableErrorMessage's report and text; only GENERIC shows the raw
        // message.
        if (kind != ErrorKind.GENERIC) return throwableErrorMessage(context, e, where)
        reportError(where, "${e.javaClass.simpleName}: ${e.message}", e.javaClass.simpleName, kind)
        // A message made only of status tags cleans to null, so the fallback string is shown.
        return cleanMessage(e.message) ?: context.getString(fallbackRes)
    }

    /** Maps an exception to an [ErrorKind], looking at up to six links of its cause chain. */
    fun classify(e: Throwable): ErrorKind {
        // Walk the cause chain for network and TLS failures.
        var cause: Throwable? = e
        // Each step returns a kind or moves one link down, so at most six exceptions are checked;
        // after the chain ends, the remaining steps do nothing.
        repeat(6) {
            when {
                cause == null -> {}
                cause is UnknownHostException || cause is java.net.ConnectException ||
                    cause is java.net.NoRouteToHostException || cause is java.net.SocketException ->
                    return ErrorKind.OFFLINE

                cause is java.net.SocketTimeoutException ||
                    cause is java.io.InterruptedIOException -> return ErrorKind.TIMEOUT

                cause is SSLException -> return ErrorKind.SECURE
                else -> cause = cause!!.cause
            }
        }
        // Storage problems: filesystem exceptions or errno-bearing messages.
        cause = e
        // Example: an IOException wrapping a FileNotFoundException matches nothing in the first
        // pass, then returns STORAGE here at its cause.
        repeat(6) {
            when {
                cause == null -> {}
                cause is java.io.FileNotFoundException ||
                    cause is java.nio.file.FileSystemException ||
                    cause!!::class.java.name == "android.system.ErrnoException" -> return ErrorKind.STORAGE

                else -> {
                    val msg = cause!!.message
                    // A message such as "No space left on device" gives STORAGE even for an
                    // IOException that would otherwise be OFFLINE.
                    if (msg != null && storageErrorMarkers.any { it in msg }) return ErrorKind.STORAGE
                    cause = cause!!.cause
                }
            }
        }
        // Any other IO failure counts as offline.
        if (e is java.io.IOException) return ErrorKind.OFFLINE
        // Only the top exception is tested for IOException, so a wrapped unmatched IOException
        // ends up GENERIC.
        return ErrorKind.GENERIC
    }

    /**
     * Logs a user-facing error, leaves a breadcrumb, and reports generic or server errors once per call site.
     */
    fun reportError(
        where: String,
        detail: String?,
        tag: String,
        kind: ErrorKind,
    ) {
        // Failures in logging or the breadcrumb are swallowed and do not reach the caller.
        runCatching {
            Log.w("SampleApp/Error", "[$where] ${detail.orEmpty()}")
            Sentry.addBreadcrumb(Breadcrumb().apply { message = "[$where] ${detail.orEmpty()}" })
        }
        if (kind == ErrorKind.GENERIC || kind == ErrorKind.SERVER) {
            val batchMarker = "mobile-user-facing-error-${kind.name.lowercase()}-$where"
            // add is false for a known marker, so a SERVER error at remote_download is sent once
            // as mobile-user-facing-error-server-remote_download; the marker stays even if sending
            // fails.
            if (reportedErrors.add(batchMarker)) {
                runCatching {
                    Sentry.withScope { scope ->
                        scope.setFingerprint(listOf(batchMarker))
                        scope.setTag("where", where)
                        scope.setTag("error_tag", tag)
                        scope.setTag("error_kind", kind.name.lowercase())
                        Sentry.captureMessage(batchMarker)
                    }
                }
            }
        }
    }

    /**
     * The when has no else, so every ErrorKind needs a string mapped here.
     */
    fun ErrorKind.toStringRes(): Int =
        when (this) {
            ErrorKind.OFFLINE -> R.string.error_no_connection
            ErrorKind.TIMEOUT -> R.string.error_timeout
            ErrorKind.SECURE -> R.string.error_secure_connection
            ErrorKind.STORAGE -> R.string.error_storage
            ErrorKind.SESSION -> R.string.error_session_expired
            ErrorKind.FORBIDDEN -> R.string.error_not_allowed
            ErrorKind.NOT_FOUND -> R.string.error_not_found
            ErrorKind.BUSY -> R.string.error_busy
            ErrorKind.SERVER -> R.string.error_server
            ErrorKind.GENERIC -> R.string.error_generic
        }

    /** Errno names and messages of disk, out-of-space and permission errors. */
    private val storageErrorMarkers = listOf(
        "ENOSPC", "No space left",
        "EACCES", "Permission denied",
        "EROFS", "Read-only file system",
        "EDQUOT",
    )

    /**
     * Matches a trailing tag of underscore-joined lowercase words, optionally with "; HTTP nnn",
     * or any lowercase token with "; HTTP nnn": "[not_found]" goes, "[timeout]" stays.
     */
    private val bracketedHttpStatusSuffix =
        Regex("""\s*\[(?:[a-z0-9]+(?:_[a-z0-9]+)+(?:;\s*HTTP\s*\d{3})?|[a-z0-9_]+;\s*HTTP\s*\d{3})]\s*$""")
    // A bracketed status tag mid-message is stripped only when a capitalized word follows it.
    private val bracketedHttpStatusLookahead =
        Regex("""\s*\[(?:[a-z0-9]+(?:_[a-z0-9]+)+(?:;\s*HTTP\s*\d{3})?|[a-z0-9_]+;\s*HTTP\s*\d{3})](?=\s+[A-Z])""")
    private val parenHttpStatus = Regex("""\s*\((?:HTTP|http)[ :/]*\d{3}\)""")
    /**
     * Runs after parenHttpStatus, so "(HTTP 404)" is removed whole; "Not found, HTTP 404" becomes
     * "Not found".
     */
    private val bareHttpStatus = Regex("""\s*[;,]?\s*\bHTTP[ :/]*\d{3}\b""")

    /** Strips HTTP status and machine-code tags from a message; null if nothing is left. */
    fun cleanMessage(text: String?): String? {
        if (text.isNullOrBlank()) return null
        var message: String = text
        // Each pass removes only the last trailing tag, so "Failed [quota_exceeded; HTTP 413]
        // [retry_later]" loses both tags over two passes.
        while (true) {
            val stripped = bracketedHttpStatusSuffix.replace(message, "")
            if (stripped == message) break
            message = stripped
        }
        // Example: "Denied [access_denied] Please sign in" becomes "Denied Please sign in".
        message = bracketedHttpStatusLookahead.replace(message, "")
        message = parenHttpStatus.replace(message, "")
        message = bareHttpStatus.replace(message, "")
        message = message.trim()
        return message.ifBlank { null }
    }
}
