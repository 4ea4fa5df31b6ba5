/*
 * Keeps one transfer's foreground notification up at a time and ties it to a lease held in the
 * shared `leases` registry. Start intents look up the lease for the token store's current
 * identity. Progress and stop intents act only when they match the active lease's operation id or
 * owner. State changes run through withRuntimeState, which takes the token store lock first and
 * then runtimeLock. A SessionBinding attached in onCreate shares the registry, runtime and lock,
 * and is closed in onDestroy. A system timeout drops the lease, leaves the foreground, may post a
 * paused notice and enqueues a SyncWorker.
 */
package com.pritabex.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.pritabex.app.R
import app.auth.EncryptedSessionStore
import app.auth.ClipMismatchException
import app.transfer.DeferredAction2
import app.transfer.ForegroundLeases
import app.transfer.ForegroundTransferLease
import app.transfer.SyncServiceCallback
import app.auth.Account
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject

@AndroidEntryPoint
class SyncForegroundService : Service() {
    companion object {
        const val ACTION_START_UPLOAD = "start_upload"
        const val ACTION_START_DOWNLOAD = "start_download"
        const val ACTION_UPDATE_PROGRESS = "update_progress"
        const val ACTION_STOP = "stop"
        /**
         * Stops by owner identity rather than operation id, and is matched only in startCommand
         * with the four owner extras below.
         */
        private const val ACTION_STOP_OWNER = "stop_owner"

        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_IS_UPLOAD = "is_upload"
        const val EXTRA_PROGRESS = "progress"
        /**
         * These extras are private, so the operation id and owner fields are only read inside this
         * class.
         */
        private const val EXTRA_OPERATION_ID = "operation_id"
        private const val EXTRA_OWNER_RELAY = "owner_relay"
        private const val EXTRA_OWNER_ACCOUNT = "owner_account"
        private const val EXTRA_OWNER_DEVICE = "owner_device"
        private const val EXTRA_OWNER_EPOCH = "owner_epoch"

        /**
         * The paused notice has its own id, so removing the foreground notification does not
         * remove it, and the paused notice does not replace it.
         */
        private const val NOTIFICATION_ID = 1001
        private const val NOTIFICATION_ID_PAUSED = 1002

        /**
         * One registry per process, shared by every instance of the service;
         * rejectQueuedForegroundStart reads it under synchronized(leases).
         */
        val leases = ForegroundLeases.Registry()

        /**
         * Only logs a warning tagged with the class name; it does not retry the cleanup.
         */
        private fun reportTransitionFailure(event: String) {
            Log.w("SyncForegroundService", event)
        }

        // SyncServiceCallback's kinds: 0 the timeout stop, 1 leaving the foreground, 2 the lease
        // dropped on destroy.
        @JvmStatic
        fun gracefulStopAction(service: SyncForegroundService): Any = service.gracefulStop()

        @JvmStatic
        fun stopForegroundAction(service: SyncForegroundService): Any = service.stopForeground(Service.STOP_FOREGROUND_REMOVE)

        @JvmStatic
        fun handleStartCommand(intent: Intent?, service: SyncForegroundService, startId: Int): Int = service.startCommand(intent, startId)

        /** Runs [block] under the session lock and the runtime lock (`app.transfer.DeferredAction` kind 0). */
        @JvmStatic
        fun runInForeground(service: SyncForegroundService, block: () -> Any?): Any? = service.withRuntimeState(block)

        /**
         * Clears the active lease and removes its operation from the registry under both locks,
         * and returns the removal's result or null when no lease was active.
         */
        @JvmStatic
        fun clearLeaseOnDestroy(service: SyncForegroundService): Any? = service.withRuntimeState {
            val active = service.runtime.active
            service.runtime.active = null
            active?.let { leases.remove(it.operationId) }
        }
    }
    /**
     * Holds the active lease; it is read and written only inside withRuntimeState.
     */
    private val runtime = ForegroundLeases.ServiceRuntime()
    private val runtimeLock = Any()
    private var sessionBinding: ForegroundLeases.SessionBinding? = null
    /**
     * The prefs behind this store also hold the hide_notification_content flag used for the
     * notification title.
     */
    @Inject lateinit var tokenStore: EncryptedSessionStore

    override fun onCreate() {
        // Members come from the service component before the service starts, as Hilt's base injects them.
        if (!::tokenStore.isInitialized) {
            (ServiceComponentManager(this).generatedComponent() as SyncForegroundService_GeneratedInjector).injectSyncForegroundService(this)
        }
        super.onCreate()
        // The binding gets the same runtime, lock and registry, so it can clear the active
        // transfer itself; kind 1 of SyncServiceCallback leaves the foreground.
        val binding = ForegroundLeases.SessionBinding(
            tokenStore = tokenStore,
            registry = leases,
            runtime = runtime,
            runtimeLock = runtimeLock,
            onTransitionCleanup = { SyncServiceCallback(this, 1).invoke() },
            onCleanupFailure = { reportTransitionFailure("android_foreground_transfer_transition_cleanup_failed") }
        )
        // Attaching under the token store lock, the same lock withRuntimeState takes first, keeps
        // the attach from interleaving with a start command.
        tokenStore.runLocked { binding.attach() }
        sessionBinding = binding
    }

    /**
     * Both timeout overloads end in the same gracefulStop, so either callback clears the lease and
     * schedules the retry.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        gracefulStop()
    }

    override fun onTimeout(startId: Int) {
        gracefulStop()
    }

    /**
     * Binding is refused, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The binding is closed before kind 2 drops the lease, so the session side can no longer act
     * on a runtime that is being torn down.
     */
    override fun onDestroy() {
        sessionBinding?.close()
        sessionBinding = null
        SyncServiceCallback(this, 2).invoke()
        super.onDestroy()
    }

    /**
     * On API 34 and later the data-sync foreground type is passed explicitly, and older releases
     * use the two-argument call.
     */
    private fun startForeground(fileName: String, isUpload: Boolean) {
        val notification = buildNotification(fileName = fileName, progress = 0, isUpload = isUpload)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification in place instead of
     * adding a second one.
     */
    private fun updateProgress(fileName: String, progress: Int, isUpload: Boolean) {
        val notification = buildNotification(fileName = fileName, progress = progress, isUpload = isUpload)
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(fileName: String, progress: Int, isUpload: Boolean): Notification {
        val launchIntent = Intent().setClassName(this, "com.pritabex.app.MainActivity")
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and refreshes one
        // PendingIntent for the launch activity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val title = if (isUpload) "Uploading file" else "Downloading file"

        // This copy never names the file and serves as the public version shown where the private
        // notification's content is hidden.
        val legacyNotification = NotificationCompat.Builder(this, "transfers")
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .build()

        // Defaults to true, so the file name appears only when the preference is explicitly false;
        // for example, false with an upload of a.txt gives "Uploading: a.txt".
        val hideContent = tokenStore.prefs.getBoolean("hide_notification_content", true)
        val titleText = if (hideContent) {
            title
        } else if (isUpload) {
            "Uploading: $fileName"
        } else {
            "Downloading: $fileName"
        }

        // With setProgress(100, progress, progress == 0), 0 shows an indeterminate bar and 40
        // shows 40 of 100.
        return NotificationCompat.Builder(this, "transfers")
            .setContentTitle(titleText)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(pendingIntent)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(legacyNotification)
            .build()
    }

    private fun gracefulStop() {
        // The lease is cleared and the foreground left under both locks, so a concurrent start
        // command cannot reinstall the lease halfway through.
        withRuntimeState {
            val active = runtime.active
            runtime.active = null
            if (active != null) {
                leases.remove(active.operationId)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Only the paused notice depends on the notification permission; lease clearing and the
        // retry below happen either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            val launchIntent = Intent().setClassName(this, "com.pritabex.app.MainActivity")
            val pendingIntent = PendingIntent.getActivity(
                this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(this, "transfer_paused")
                .setContentTitle(getString(R.string.notification_transfer_paused_title))
                .setContentText(getString(R.string.notification_transfer_paused_text))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            val nm = getSystemService(NotificationManager::class.java)
            nm?.notify(NOTIFICATION_ID_PAUSED, notification)
        }
        // The retry worker waits for any connected network before it runs.
        val retryRequest = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueue(retryRequest)
    }

    /**
     * The result is cast to Int because withRuntimeState returns whatever the deferred action
     * yields.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        withRuntimeState(DeferredAction2(intent, this, startId, 0)) as Int

    /** The start command's body, run under withRuntimeState through [DeferredAction2] kind 0. */
    private fun startCommand(intent: Intent?, startId: Int): Int = run withRuntimeState@{
        // A null intent and every handled action return START_NOT_STICKY, so the system is not
        // asked to recreate the service after it is killed.
        if (intent == null) return@withRuntimeState START_NOT_STICKY
        when (intent.action) {
            ACTION_START_UPLOAD, ACTION_START_DOWNLOAD -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // withCurrentLease returns false when there is no identity, the identity changed
                // (ClipMismatchException) or the registry's withCurrent reports false, and then
                // the queued start is rejected.
                if (!withCurrentLease(operationId) { lease ->
                        runtime.active = lease
                        startForeground(lease.fileName, lease.isUpload)
                    }) {
                    rejectQueuedForegroundStart(startId)
                }
            }
            ACTION_UPDATE_PROGRESS -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // Progress for any operation other than the active one is ignored, so a late
                // update from an earlier transfer cannot redraw the notification.
                if (runtime.active?.operationId == operationId) {
                    withCurrentLease(operationId) { lease ->
                        updateProgress(lease.fileName, intent.getIntExtra(EXTRA_PROGRESS, 0), lease.isUpload)
                    }
                }
            }
            ACTION_STOP -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // A matching stop leaves the foreground; with nothing active the service stops
                // too, but a stop for another operation leaves a running transfer alone.
                if (runtime.active?.operationId == operationId) {
                    runtime.active = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // stopSelfResult stops only when startId is the most recent start, so a newer
                    // queued start keeps the service alive.
                    stopSelfResult(startId)
                } else if (runtime.active == null) {
                    stopSelfResult(startId)
                }
            }
            ACTION_STOP_OWNER -> {
                // The owner is built only when relay, account, device and epoch are all present;
                // if any is missing it stays null, and only the nothing-active branch can stop.
                val owner = intent.getStringExtra(EXTRA_OWNER_RELAY)?.let { relay ->
                    intent.getStringExtra(EXTRA_OWNER_ACCOUNT)?.let { account ->
                        intent.getStringExtra(EXTRA_OWNER_DEVICE)?.let { device ->
                            if (intent.hasExtra(EXTRA_OWNER_EPOCH)) {
                                Account(account, device, intent.getLongExtra(EXTRA_OWNER_EPOCH, -1L), relay)
                            } else null
                        }
                    }
                }
                if (owner != null && runtime.active?.owner == owner) {
                    runtime.active = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelfResult(startId)
                } else if (runtime.active == null) {
                    stopSelfResult(startId)
                }
            }
        }
        START_NOT_STICKY
    }

    /**
     * Still enters the foreground with a placeholder before leaving it, so a rejected start goes
     * through startForeground as an accepted one does, then stops for this startId.
     */
    private fun rejectQueuedForegroundStart(startId: Int) {
        val currentSession = tokenStore.currentIdentity()
        val active = runtime.active
        // An earlier lease that the registry still holds under the current identity keeps the
        // service running, and the rejected start is dropped silently.
        if (active != null) {
            val owner = currentSession
            // The queued start is still valid while the registry holds the same lease for this session owner.
            val isCurrent = synchronized(leases) {
                val current = leases.current
                current != null && current.operationId == active.operationId && current.owner == owner
            }
            if (isCurrent) return
        }
        // Clearing the active lease before the placeholder makes later progress and stop intents
        // treat the service as idle.
        runtime.active = null
        val placeholder = NotificationCompat.Builder(this, "transfers")
            .setContentTitle("Transferring file")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                placeholder,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, placeholder)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    /**
     * Every runtime change in this class takes these two locks in the same order, token store
     * first, which avoids lock-order inversion among these callers.
     */
    private fun <T> withRuntimeState(block: () -> T): T = tokenStore.runLocked {
        synchronized(runtimeLock) { block() }
    }

    /**
     * Returns true only when the registry accepted the operation for the identity read here and
     * ran block with its lease.
     */
    private fun withCurrentLease(operationId: String, block: (ForegroundTransferLease) -> Unit): Boolean {
        val currentSession = tokenStore.currentIdentity() ?: return false
        return try {
            // runIfIdentity rejects a session that changed after currentIdentity was read, and its
            // ClipMismatchException becomes false instead of escaping the start command.
            tokenStore.runIfIdentity(currentSession) {
                leases.withCurrent(operationId, currentSession, block)
            }
        } catch (e: ClipMismatchException) {
            false
        }
    }
}
