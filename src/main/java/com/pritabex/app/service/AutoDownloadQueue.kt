package com.pritabex.app.service

import android.content.Context
import androidx.work.ExistingWorkPolicy
import app.auth.EncryptedSessionStore
import app.transfer.WorkScheduler

/** The auto-download setting as a level: 2 when received files are downloaded on their own, else 0. */
class AutoDownloadConfig(private val tokenStore: EncryptedSessionStore) {
    val level: Int
        get() = if (tokenStore.isAutoDownloadEnabled) 2 else 0
}

/**
 * Queues received files for [AutoDownloadWorker]: its next run downloads every received file not on
 * this device yet, on the network the Wi-Fi-only switch allows, through WorkScheduler.scheduleAutoDownload.
 */
class AutoDownloadQueue(private val context: Context, private val tokenStore: EncryptedSessionStore) {
    fun enqueue(id: String) {
        // Appended, so a run already going (the one that admitted file [id], say) is not cancelled.
        WorkScheduler.scheduleAutoDownload(context, tokenStore.isWifiOnlyTransfers, ExistingWorkPolicy.APPEND_OR_REPLACE)
    }
}
