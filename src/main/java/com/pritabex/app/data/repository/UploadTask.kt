package com.pritabex.app.data.repository

import android.content.Context
import androidx.work.WorkManager
import app.transfer.WorkScheduler
import java.util.UUID

/** Updates the queued manual-transfer work [id] to the request built for [outgoing]. */
class UploadTask(private val context: Context, private val outgoing: Boolean, private val id: UUID) {
    fun run() = WorkManager.getInstance(context).updateWork(WorkScheduler.buildManualTransferRequest(outgoing, id))
}
