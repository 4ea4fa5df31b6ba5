package app.settings

import android.content.Context
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.transfer.BackgroundDeliveryState

internal object UrlSanitizer {
    /** Keeps only an https URL with a host; anything else is null. */
    fun sanitizeUrl(url: String?): String? {
        val uri = url?.trim()?.takeIf { it.isNotEmpty() }?.let(Uri::parse) ?: return null
        return url.trim().takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() }
    }
}

/** The periodic sync work: running, scheduled (active), or none; a WorkManager failure reads as none. */
internal fun readBackgroundDeliveryStatus(context: Context): BackgroundDeliveryState {
    val works = runCatching { WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_sync").get() }
        .getOrDefault(emptyList())
    return when {
        works.any { it.state == WorkInfo.State.RUNNING } -> BackgroundDeliveryState.RUNNING
        works.any { !it.state.isFinished } -> BackgroundDeliveryState.ACTIVE
        else -> BackgroundDeliveryState.NOT_SCHEDULED
    }
}
