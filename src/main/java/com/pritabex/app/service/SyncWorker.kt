package com.pritabex.app.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.auth.toSessionKey
import app.auth.validSession
import com.pritabex.app.MainActivity
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileEntry2
import com.pritabex.app.data.repository.FileRepository
import app.transfer.PushTokenRegistrar
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import com.pritabex.app.data.repository.ContactClipboardKeyRepository

@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: FileRepository,
    private val deviceRepository: DeviceRepository,
    private val tokenStore: EncryptedSessionStore,
    private val pushTokenRegistrar: PushTokenRegistrar,
    private val contactsRepository: ContactsRepository,
    private val contactKeys: ContactClipboardKeyRepository,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Without a session or device there is nothing to retry, so those paths return success; a failed
     * sync asks WorkManager to retry.
     */
    override suspend fun doWork(): Result {
        val session = tokenStore.validSession() ?: return Result.success()
        val deviceId = session.deviceId
        // A null or blank device id ends the work without touching the session.
        if (deviceId.isNullOrBlank()) return Result.success()

        // The first commit's BackgroundTaskLambda case 13 runs the sync for the session's account.
        return tokenStore.withCurrentSession { account ->
            app.async.BackgroundTaskLambda(13, null, session, this).invokeSuspend(account) as Result
        } ?: Result.success()
    }

    /**
     * Push token, files inbox, contacts, key grant and contact key set, then the new incoming files are announced and the
     * delivery recorded; a failure records an unsuccessful delivery and retries.
     */
    suspend fun sync(input: Account, session: AuthSessionSnapshot): Result {
        if (input != session.toSessionKey()) throw ClipMismatchException()
        // Each step is preceded by ensureSyncActive, so a cancelled worker, or one whose session was
        // replaced, stops before the next step instead of after the whole run.
        val context = coroutineContext
        try {
            ensureSyncActive(context, session)
            pushTokenRegistrar.syncPushToken()
            ensureSyncActive(context, session)
            fileRepository.refreshInbox(false, session)
            ensureSyncActive(context, session)
            contactsRepository.refreshContacts(Instant.now().toString())
            ensureSyncActive(context, session)
            // A joined device takes the key grant approved for it; then the account's contact key
            // set is published if none is, so contacts can send to it.
            deviceRepository.syncGrantApprovals()
            ensureSyncActive(context, session)
            contactKeys.syncOwnKeySet()
            ensureSyncActive(context, session)
            val pending = fileRepository.cachedFileDao.getNewFileIds(FileEntry2.ownerOf(session)!!)
            ensureSyncActive(context, session)
            tokenStore.runIfCurrentAuthSession(session) { recordDelivery(context, pending) }
            return Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            tokenStore.runIfCurrentAuthSession(session) { recordFailedDelivery(context) }
            return Result.retry()
        }
    }

    /** Stops the sync if it was cancelled or its session is no longer the current one. */
    private fun ensureSyncActive(context: CoroutineContext, session: AuthSessionSnapshot) {
        // Both throw a CancellationException (ClipMismatchException for a replaced session).
        context.ensureActive()
        tokenStore.requireCurrentAuthSession(session)
    }

    /**
     * Schedules auto-download when it is on, announces the incoming files not announced before and
     * records a successful delivery.
     */
    fun recordDelivery(scope: CoroutineContext, fileIds: List<*>) {
        // A cancelled run returns before marking files or recording a delivery.
        scope.ensureActive()
        val context: Context = applicationContext
        if (tokenStore.isAutoDownloadEnabled) app.transfer.WorkScheduler.scheduleAutoDownload(context, tokenStore.isWifiOnlyTransfers)
        val unseen = fileIds.filter { id ->
            val notified: Set<String> = tokenStore.prefs.getStringSet("notified_incoming_files", emptySet()) ?: emptySet()
            !notified.contains(id as String)
        }
        if (!unseen.isEmpty()) {
            val suppress: Any? = inputData.keyValueMap.get("suppress_arrival_notification")
            // Only a Boolean true suppresses the notice. A missing or non-Boolean value still
            // notifies.
            if (!(if (suppress is Boolean) suppress else false)) {
                val newFileCount: Int = unseen.size
                val notificationPoster = NotificationManagerCompat.from(context)
                if (notificationPoster.areNotificationsEnabled()) {
                    val intent: Intent = Intent(context, MainActivity::class.java).putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", "files")
                    val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, 201326592)
                    // For example, 1 gives "A file was sent to you" and 3 gives "3 files were sent to
                    // you".
                    val title: String = if (newFileCount == 1) "A file was sent to you" else "$newFileCount files were sent to you"
                    val publicBuilder = NotificationCompat.Builder(context, "new_files")
                    publicBuilder.setContentTitle(title)
                    publicBuilder.setContentText("Open PritaBex to view")
                    publicBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    val publicNotification: Notification = publicBuilder.build()
                    val builder = NotificationCompat.Builder(context, "new_files")
                    builder.setContentTitle(title)
                    builder.setContentText("Tap to view in PritaBex")
                    builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    builder.setAutoCancel(true)
                    builder.setContentIntent(pendingIntent)
                    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    builder.setPublicVersion(publicNotification)
                    val notification: Notification = builder.build()
                    try {
                        // The fixed id 2001 makes each new arrival notice replace the previous one.
                        notificationPoster.notify(2001, notification)
                    } catch (e: SecurityException) {
                        // Posting fails without notification permission; the files are still marked as notified.
                    }
                }
                // Unseen ids are recorded even when notifications are disabled or posting failed, so
                // the same files are never announced twice.
                unseen.forEach { id -> tokenStore.addToStringSetCapped("notified_incoming_files", id as String) }
            }
        }
        // Both delivery markers are written only after the run got past the cancellation check.
        tokenStore.prefs.edit().putLong("last_background_delivery_at", System.currentTimeMillis()).apply()
        tokenStore.prefs.edit().putBoolean("last_background_delivery_succeeded", true).apply()
    }

    /** Records an unsuccessful delivery at this time. */
    fun recordFailedDelivery(context: CoroutineContext) {
        // If the context is cancelled, this throws before anything is recorded.
        context.ensureActive()
        val now = System.currentTimeMillis()
        // The delivery time is recorded and success is set to false. Both are written as
        // separate asynchronous edits.
        tokenStore.prefs.edit().putLong("last_background_delivery_at", now).apply()
        tokenStore.prefs.edit().putBoolean("last_background_delivery_succeeded", false).apply()
    }
}
