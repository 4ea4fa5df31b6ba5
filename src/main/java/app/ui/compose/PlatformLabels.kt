/*
 * Turns a device's raw platform string and last-seen time into localized display text.
 */
package app.ui.compose

import android.content.Context
import android.text.format.DateUtils
import com.pritabex.app.R
import java.time.Instant

/** Display labels for a device's platform and last-seen time. */
object PlatformLabels {
    /**
     * Input is trimmed and lowercased first, so " Windows " maps to platform_windows. Null, blank
     * or unlisted names fall to platform_unknown.
     */
    fun platformLabelRes(platform: String?): Int = when (platform?.trim()?.lowercase()) {
        "android" -> R.string.platform_android
        "ios" -> R.string.platform_ios
        "windows" -> R.string.platform_windows
        "macos", "mac", "darwin" -> R.string.platform_macos
        "linux" -> R.string.platform_linux
        "web" -> R.string.platform_web
        else -> R.string.platform_unknown
    }

    /** "last seen 5 minutes ago"; a missing or unreadable time reads as offline. */
    fun formatLastSeen(context: Context, lastSeenAtUtc: String?): String {
        // A string that Instant.parse rejects is caught and handled like null, so it also reads as
        // offline.
        val at = lastSeenAtUtc?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: return context.getString(R.string.clipboard_device_status_offline)
        // Measured against the device clock at the moment of the call, with a minimum resolution
        // of one minute.
        val relative = DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        return context.getString(R.string.devices_last_seen, relative)
    }
}
