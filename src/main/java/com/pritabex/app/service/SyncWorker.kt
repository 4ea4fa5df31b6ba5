package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.EncryptedSessionStore
import app.auth.validSession
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileRepository
import app.transfer.PushTokenRegistrar
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: FileRepository,
    private val deviceRepository: DeviceRepository,
    private val tokenStore: EncryptedSessionStore,
    private val pushTokenRegistrar: PushTokenRegistrar
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Every path returns success, so WorkManager never retries this work.
     */
    override suspend fun doWork(): Result {
        val session = tokenStore.validSession() ?: return Result.success()
        val deviceId = session.deviceId
        // A null or blank device id ends the work without touching the session.
        if (deviceId.isNullOrBlank()) return Result.success()

        return tokenStore.withCurrentSession {
            Result.success()
        } ?: Result.success()
    }
}
