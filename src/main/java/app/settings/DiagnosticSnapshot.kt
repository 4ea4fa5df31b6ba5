package app.settings

import android.os.Build
import app.transfer.BackgroundDeliveryState

/**
 * Values collected for a support diagnostic report: app and OS versions,
 * device and account details, notification and transfer settings, and the
 * outcome of the last background run.
 */
data class SupportDiagnosticSnapshot(
    val appVersion: String = "0.2.821",
    val androidVersion: String = Build.VERSION.RELEASE,
    val apiLevel: Int,
    val deviceModel: String,
    val signedIn: Boolean,
    val deviceIdSuffix: String,
    val serverHost: String,
    val notificationsAllowed: Boolean,
    val channelStates: LinkedHashMap<String, String>,
    val wifiOnly: Boolean,
    val autoDownload: Boolean,
    val notificationContentHidden: Boolean,
    val backgroundState: BackgroundDeliveryState,
    val lastBackgroundAt: Long,
    val lastBackgroundSucceeded: Boolean,
)
