/*
 * Reports a failed secure-data unlock through startupLoadError, or schedules sync work and starts
 * post-unlock startup on the main thread.
 */
package app.injection

import androidx.core.content.ContextCompat
import com.pritabex.app.MainActivity
import app.startup.StartupTask
import app.transfer.FlagUpdater
import app.transfer.WorkScheduler

class StartupLambda(
    private val caseIndex: Int,
    private val activity: MainActivity
) {
    // caseIndex 0 reports a failed unlock; any other value runs the post-unlock startup work.
    operator fun invoke() {
        when (caseIndex) {
            0 -> activity.startupLoadError.value = "Secure local data could not be opened. Retry or reset this device's local session."
            else -> {
                WorkScheduler.schedulePeriodicSync(activity)
                WorkScheduler.scheduleImmediateSync(activity)
                val callback = FlagUpdater(true, 0)
                val appContext = activity.applicationContext
                val executor = ContextCompat.getMainExecutor(appContext)
                // The task runs on the main executor of the application context and receives that
                // same executor and the callback.
                executor.execute(StartupTask(appContext, executor, callback, 3))
                // Auto-download is scheduled only when enabled, with the Wi-Fi-only setting passed
                // through.
                if (activity.tokenStore.isAutoDownloadEnabled) {
                    WorkScheduler.scheduleAutoDownload(activity, activity.tokenStore.isWifiOnlyTransfers)
                }
            }
        }
    }
}
