package app.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.q_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.transfer.BackgroundDeliveryState

internal object UrlSanitizer {
    /** Keeps only an https URL with a host; anything else is null. */
    fun sanitizeUrl(url: String?): String? {
        val uri = url?.trim()?.takeIf { it.isNotEmpty() }?.let(Uri::parse) ?: return null
        return url.trim().takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() }
    }
}

/** The periodic sync work: running, scheduled (active), or none; a WorkManager failure reads as none (AppTaskLambda kind 4). */
internal suspend fun readBackgroundDeliveryStatus(context: Context): BackgroundDeliveryState =
    coroutineScope(q_2(context, null, 4) as suspend CoroutineScope.() -> Any?) as BackgroundDeliveryState
