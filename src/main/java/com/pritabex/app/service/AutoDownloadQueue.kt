package com.pritabex.app.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.auth.EncryptedSessionStore

/** The auto-download setting as a level: 2 when received files are downloaded on their own, else 0. */
class AutoDownloadConfig(private val tokenStore: EncryptedSessionStore) {
    val level: Int
        get() = if (tokenStore.isAutoDownloadEnabled) 2 else 0
}

/**
 * Queues received files for [AutoDownloadWorker]: its next run downloads every received file not on
 * this device yet, on the network the Wi-Fi-only switch allows, as WorkScheduler.scheduleAutoDownload
 * asks for it.
 */
class AutoDownloadQueue(private val context: Context, private val tokenStore: EncryptedSessionStore) {
    fun enqueue(id: String) {
        val request = OneTimeWorkRequestBuilder<AutoDownloadWorker>()
            .setConstraints(Constraints(requiredNetworkType = if (tokenStore.isWifiOnlyTransfers) NetworkType.UNMETERED else NetworkType.CONNECTED))
            .build()
        // Appended, so a run already going (the one that admitted file [id], say) is not cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("pritabex_auto_download", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
