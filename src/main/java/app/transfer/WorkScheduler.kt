/*
 * Schedules WorkManager jobs: an auto-download run, a manual-transfer queue fed by
 * markShareTransferQueued, an immediate sync and a periodic sync, each with a network constraint.
 * Unique work names make repeated calls merge according to each policy. The transfer queue
 * appends, both syncs keep existing work, and auto-download replaces by default.
 */
package app.transfer

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pritabex.app.service.AutoDownloadWorker
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.SyncWorker
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Enqueues a run of the manual-transfer queue after what it already holds. */
fun Context.markShareTransferQueued(outgoing: Boolean) =
    WorkManager.getInstance(this).enqueueUniqueWork(
        "pritabex_manual_transfer_queue",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        WorkScheduler.buildManualTransferRequest(outgoing, null),
    ).result

object WorkScheduler {
    /**
     * Downloads incoming files in the background; Wi-Fi only waits for an unmetered network.
     * REPLACE lets a changed mobile-data switch reach work that is still waiting; a caller inside
     * the running worker appends instead, so that run is not cancelled.
     */
    fun scheduleAutoDownload(context: Context, wifiOnly: Boolean, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        val request = OneTimeWorkRequestBuilder<AutoDownloadWorker>()
            .setConstraints(Constraints(requiredNetworkType = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("pritabex_auto_download", policy, request)
    }

    /**
     * Outgoing transfers wait for an unmetered network, and incoming ones need any connection. A
     * non-null id fixes the request's UUID, so the caller knows it before enqueueing.
     */
    fun buildManualTransferRequest(
        desiredOutgoing: Boolean,
        id: UUID?,
    ): OneTimeWorkRequest {
        return OneTimeWorkRequestBuilder<ManualTransferWorker>().apply {
            setConstraints(
                Constraints(
                    requiredNetworkType =
                        if (desiredOutgoing) NetworkType.UNMETERED else NetworkType.CONNECTED,
                ),
            )
            if (id != null) {
                setId(id)
            }
        }.build()
    }

    fun scheduleImmediateSync(context: Context) {
        // The flag is false, so arrival notifications are not suppressed for this run. KEEP below
        // makes a second call do nothing while an earlier request is still pending or running.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("suppress_arrival_notification" to false))
            .setConstraints(
                Constraints(
                    requiredNetworkType = NetworkType.CONNECTED,
                ),
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "pritabex_sync_immediate",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun schedulePeriodicSync(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work. KEEP
        // leaves an existing schedule untouched, so repeated calls do not reset its timing.
        val request =
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                    ),
                )
                .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pritabex_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
