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
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.SyncWorker
import java.util.UUID
import java.util.concurrent.TimeUnit

object WorkScheduler {
    fun buildManualTransferRequest(
        desiredOutgoing: Boolean,
        id: UUID?,
    ): OneTimeWorkRequest {
        return OneTimeWorkRequestBuilder<ManualTransferWorker>().apply {
            // Outgoing transfers wait for an unmetered network, while other transfers run on any
            // connection.
            setConstraints(
                Constraints(
                    requiredNetworkType =
                        if (desiredOutgoing) NetworkType.UNMETERED else NetworkType.CONNECTED,
                ),
            )
            // Without an id, the builder keeps its own random id.
            if (id != null) {
                setId(id)
            }
        }.build()
    }

    fun scheduleImmediateSync(context: Context) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("suppress_arrival_notification" to false))
            .setConstraints(
                Constraints(
                    requiredNetworkType = NetworkType.CONNECTED,
                ),
            )
            .build()

        // KEEP leaves an already pending immediate sync in place, so repeated calls enqueue at most
        // one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "pritabex_sync_immediate",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun schedulePeriodicSync(context: Context) {
        // 15 minutes is the smallest interval WorkManager allows for periodic work.
        val request =
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                    ),
                )
                .build()

        // KEEP keeps the existing schedule instead of restarting its period on each call.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pritabex_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
