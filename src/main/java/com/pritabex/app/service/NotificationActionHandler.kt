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
    fun perform(action: String) {
        // As in the receiver, an action without its transfer does nothing.
        val transferId = transferId?.takeIf { it.isNotBlank() } ?: return
        val request = OneTimeWorkRequestBuilder<NotificationActionWorker>()
            .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
            .setInputData(workDataOf("action" to action, "transfer_id" to transferId))
            .build()
        // Appended, so a run of the same transfer's action that is going now is not cancelled.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("notification_action_$transferId", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
