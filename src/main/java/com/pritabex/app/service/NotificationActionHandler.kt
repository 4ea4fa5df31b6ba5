package com.pritabex.app.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * Performs a notification action on [transferId] the way NotificationActionReceiver hands it on:
 * NotificationActionWorker saves the incoming file or sends the outgoing one again.
 */
class NotificationActionHandler(private val context: Context, private val transferId: String?) {
    /** The receiver replaces a waiting run ([ExistingWorkPolicy.REPLACE]); the worker's own follow-ups append. */
    fun perform(action: String, policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
        // As in the receiver, an action without its transfer does nothing.
        val transferId = transferId?.takeIf { it.isNotBlank() } ?: return
        val request = OneTimeWorkRequestBuilder<NotificationActionWorker>()
            .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
            .setInputData(workDataOf("action" to action, "transfer_id" to transferId))
            .build()
        // Appended by default, so a run of the same transfer's action that is going now is not cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("notification_action_$transferId", policy, request)
    }
}
