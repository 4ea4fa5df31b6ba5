/*
 * Handles two callback types in one class: an activity result that writes a pending image's
 * decoded bytes to a chosen Uri, and a Sentry scope callback that reports an event chosen by kind.
 * The activity-result path ignores kind, while run reads first and second differently per kind and
 * does nothing for kinds other than 2, 3 and 4.
 */
package com.google.firebase.messaging

import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultCallback
import com.pritabex.app.data.repository.SendFailure
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import media.MediaSelector
import media.MediaViewModel
import media.PendingSave
import media.performAction
import media.showError
import media.state

/**
 * Shared callback holder; [kind] selects which behaviour each callback runs
 * and how [first] and [second] are interpreted.
 */
class DispatchWrapper(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : ActivityResultCallback<Any?>, ScopeCallback {

    override fun onActivityResult(o1: Any?) {
        val handler = first as MediaViewModel
        val openDestination = second as androidx.compose.foundation.contextmenu.c_2
        val uri = o1 as Uri?
        val pending = handler.state.find(MediaSelector(handler, 5)) as PendingSave? ?: return
        val item = pending.item
        // A missing or malformed payload becomes null instead of throwing, so the next check
        // returns without writing.
        val bytes = pending.image.payloadBase64?.let { runCatching { Base64.decode(it, 0) }.getOrNull() }
        if (uri == null || bytes == null) return
        try {
            val ref = Ref.ObjectRef<OutputStream?>()
            // ref is filled by this call; a false result returns without an error message.
            if (!handler.performAction(item, androidx.compose.foundation.lazy.g_2(ref, openDestination, uri, 26))) {
                return
            }
            val stream = ref.element
            if (stream == null) {
                handler.showError(item, "Could not save this image")
                return
            }
            // use closes the stream even when write throws, and that exception reaches the generic
            // handler below.
            stream.use { it.write(bytes) }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed save.
            throw e
        } catch (e: Exception) {
            handler.showError(item, "Could not save this image")
        }
    }

    override fun run(scope: IScope) {
        when (kind) {
            2 -> {
                val message = first as String
                val holdCode = second as String
                // Events group per message and hold code pair, so two hold codes give two groups.
                scope.setFingerprint(listOf(message, holdCode))
                scope.setTag("hold_code", holdCode)
                Sentry.captureMessage("$message: $holdCode", SentryLevel.WARNING)
            }
            3 -> {
                val failure = first as SendFailure
                val status = second as String
                // Reason and status together set the group, so the same reason with status 500 and
                // 503 groups separately.
                scope.setFingerprint(listOf("manual_send_failed", failure.reason, status))
                val reason = failure.reason
                scope.setTag("send_reason", reason)
                scope.setTag("send_http_status", status)
                Sentry.captureMessage("manual_send_failed: $reason (HTTP $status)", SentryLevel.WARNING)
            }
            4 -> {
                // A clipboard capture that failed on a clip that was there: reported under one fingerprint.
                scope.setFingerprint(listOf("clipboard_capture_failed"))
                Sentry.captureException(first as Throwable)
            }
        }
    }
}
