package app.transfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.auth.Account
import app.auth.EncryptedSessionStore
import app.auth.sessionFingerprint
import app.auth.validSession
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import java.io.File
import util.Base64Encoder

class TransferNotifier(
    val context: Context,
    val tokenStore: EncryptedSessionStore,
) {
    init {
        val manager = NotificationManagerCompat.from(context)
        listOf(
            "transfer_paused" to R.string.settings_ch_paused,
            "transfer_problems" to R.string.settings_ch_problems,
            "devices" to R.string.settings_ch_security,
            "new_files" to R.string.settings_ch_incoming,
            "clipboard" to R.string.settings_ch_clipboard,
            "transfers" to R.string.settings_ch_progress,
        ).forEach { (id, name) ->
            val importance = if (id == "transfers") NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(id, context.getString(name), importance))
        }
    }

    fun cancelTransferNotification(transferId: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(transferId))
    }

    /** A device back online takes over the transfers waiting for it, so their waiting notices go. */
    fun onDeviceOnlineChanged(device: CachedDevice, hasWaitingTransfers: Boolean, waitingTransferIds: List<String>) {
        if (device.isOnline && hasWaitingTransfers) waitingTransferIds.forEach(::cancelTransferNotification)
    }

    fun notificationsEnabled(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Returns false when notifications are disabled or when notify throws SecurityException, so
     * callers are not interrupted.
     */
    fun postNotificationSafely(id: Int, notification: Notification): Boolean {
        if (!notificationsEnabled()) return false
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Kinds that are not listed get the generic "other" text.
     */
    fun publicTextFor(kind: String): String = when (kind) {
        "contact_file_offer", "incoming_file" -> context.getString(R.string.notif_public_file)
        "contact_clipboard_offer", "incoming_clip" -> context.getString(R.string.notif_public_clip)
        "device_added" -> context.getString(R.string.notif_public_account)
        else -> context.getString(R.string.notif_public_other)
    }

    fun showProblemNotification(
        transferId: String,
        title: String,
        body: String,
        actionText: String? = null,
        actionCommand: String? = null,
    ) {
        if (!notificationsEnabled()) return
        val public = NotificationCompat.Builder(context, "transfer_problems").apply {
            setSmallIcon(android.R.drawable.stat_notify_error)
            setContentTitle(context.getString(R.string.notif_needs_attention))
        }.build()
        val builder = NotificationCompat.Builder(context, "transfer_problems").apply {
            setSmallIcon(android.R.drawable.stat_notify_error)
            setContentTitle(title)
            setContentText(body)
            setAutoCancel(true)
            // The lock screen shows only the generic public version; the title and body stay
            // hidden there.
            setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            setPublicVersion(public)
            setContentIntent(buildOpenPendingIntent("files", transferId.hashCode()))
            addAction(
                0,
                context.getString(R.string.notif_action_open),
                buildOpenPendingIntent("files", transferId.hashCode() + 1),
            )
            // The extra button is added only when both the label and the command are given.
            if (actionText != null && actionCommand != null) {
                addAction(
                    0,
                    actionText,
                    createActionPendingIntent(
                        actionCommand,
                        transferId,
                        tokenStore.currentIdentity(),
                    ),
                )
            }
        }
        // The id depends only on transferId, so a later problem for the same transfer replaces
        // this notification. cancelTransferNotification uses the same id to remove it.
        postNotificationSafely(notificationId(transferId), builder.build())
    }

    fun showOwnerNotification(owner: Account, spec: PushNotificationSpec) {
        tokenStore.runIfIdentity(owner) { PushNotificationTask(this, owner, spec, 1).invoke() }
    }

    /**
     * An inbox file's download progress on the low-importance transfers channel, under the file's
     * transfer notification id; removed once the download completes.
     */
    fun showDownloadProgress(file: CachedFile, progress: Int) {
        if (progress >= 100) return cancelTransferNotification(file.id)
        val public = NotificationCompat.Builder(context, "transfers").apply {
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentTitle(context.getString(R.string.notif_public_file))
        }.build()
        val builder = NotificationCompat.Builder(context, "transfers").apply {
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentTitle(file.originalFileName ?: context.getString(R.string.notif_public_file))
            setProgress(100, progress, false)
            setOngoing(true)
            setOnlyAlertOnce(true)
            // As with the problem notices, the lock screen shows only the generic version.
            setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            setPublicVersion(public)
        }
        postNotificationSafely(notificationId(file.id), builder.build())
    }

    /** A downloaded file's "File ready" notice with Open and Share, on the new_files channel. */
    fun showFileReady(id: String, file: File) {
        if (!notificationsEnabled()) return
        val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // Names with no known type fall back to a generic binary type.
        val mimeType = java.net.URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val openIntent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val shareIntent = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val public = NotificationCompat.Builder(context, "new_files").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.notif_file_ready)).setContentText(context.getString(R.string.notif_saved_here)).build()
        // The base request code and its +1 and +2 variants keep the three pending intents for one
        // file separate.
        val builder = NotificationCompat.Builder(context, "new_files").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.notif_file_ready)).setContentText(context.getString(R.string.notif_saved_here))
            .setAutoCancel(true)
            .setContentIntent(createActivityPendingIntent(openIntent, id.hashCode()))
            .addAction(0, context.getString(R.string.notif_action_open), createActivityPendingIntent(openIntent, id.hashCode() + 1))
            .addAction(0, context.getString(R.string.notif_action_share),
                createActivityPendingIntent(Intent.createChooser(shareIntent, context.getString(R.string.notif_share_file)), id.hashCode() + 2))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
        postNotificationSafely(Base64Encoder.stableId("file_ready", id), builder.build())
    }

    fun showWaitingForDeviceNotification(transferId: String, deviceLabel: String?) {
        // A null or blank label falls back to a generic recipient name.
        val name = deviceLabel?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.notif_the_recipient)
        showProblemNotification(
            transferId = transferId,
            title = context.getString(R.string.notif_wait_device_title),
            body = context.getString(R.string.notif_wait_device_body, name),
        )
    }

    fun showWaitingForWifiNotification(transferId: String, saveWhenAvailable: Boolean) {
        showProblemNotification(
            transferId = transferId,
            title = context.getString(R.string.notif_wait_wifi_title),
            body = context.getString(R.string.notif_mobile_disabled),
            actionText = context.getString(R.string.notif_allow_mobile),
            actionCommand = if (saveWhenAvailable) "com.pritabex.app.action.ALLOW_MOBILE_DATA_AND_SAVE"
            else "com.pritabex.app.action.ALLOW_MOBILE_DATA",
        )
    }

    fun notifySendFailed(transferId: String) = showProblemNotification(
        transferId = transferId,
        title = context.getString(R.string.notif_send_failed),
        body = context.getString(R.string.notif_open_or_retry),
        actionText = context.getString(R.string.notif_retry),
        actionCommand = "com.pritabex.app.action.RETRY_TRANSFER",
    )

    fun notifySaveFailed(transferId: String) = showProblemNotification(
        transferId = transferId,
        title = context.getString(R.string.notif_save_failed),
        body = context.getString(R.string.notif_check_connection),
        actionText = context.getString(R.string.notif_retry),
        actionCommand = "com.pritabex.app.action.SAVE_FILE",
    )

    fun saveIncomingFile(file: File, eventId: String) {
        // With no valid session or fingerprint, nothing happens.
        val token = tokenStore.validSession() ?: return
        val fingerprint = token.sessionFingerprint() ?: return
        val directory = File(context.filesDir, "incoming/$fingerprint").canonicalFile
        // The canonical path resolves ".." segments and symlinks, so the prefix check applies to
        // where the file really is.
        val candidate = file.canonicalPath
        // Only files inside this session's incoming directory are handled.
        if (candidate.startsWith(directory.path + File.separator)) {
            tokenStore.runIfCurrentAuthSession(token) {
                // The notifications are replaced only when the path is an existing regular file.
                if (file.isFile) confirmSaved(file, eventId)
            }
        }
    }

    /** A saved file: its "New file" notification (posted by PushNotificationTask) and any problem one go, "File ready" confirms it. */
    fun confirmSaved(file: File, eventId: String) {
        cancelTransferNotification(eventId)
        NotificationManagerCompat.from(context).cancel(Base64Encoder.stableId("incoming_file", eventId))
        showFileReady(eventId, file)
    }

    fun buildOpenPendingIntent(destination: String, requestCode: Int): PendingIntent {
        val intent = Intent().setClassName(context, "com.pritabex.app.MainActivity")
            .putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", destination)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun createActionPendingIntent(action: String, transferId: String, owner: Account?): PendingIntent {
        return if (owner == null) {
            // Extras are not part of intent matching, so the data Uri carries the action and
            // transfer id. Without it, PendingIntents for different transfers could match one
            // another, and FLAG_UPDATE_CURRENT would overwrite their extras.
            val intent = Intent().setClassName(context, "com.pritabex.app.service.NotificationActionReceiver")
                .setAction(action)
                .setData(
                    Uri.Builder()
                        .scheme("pritabex-action")
                        .authority("transfer")
                        .appendPath("unowned")
                        .appendPath(action)
                        .appendPath(transferId)
                        .build(),
                )
                .putExtra("transfer_id", transferId)
            PendingIntent.getBroadcast(
                context,
                (action + transferId).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            // The Uri includes the owner's epoch, relay, account and device, so the same action on
            // the same transfer stays a separate PendingIntent for each owner.
            val data = buildActionUri(action, transferId, owner)
            val intent = Intent().setClassName(context, "com.pritabex.app.service.NotificationActionReceiver")
                .setAction(action)
                .setData(data)
                .putExtra("transfer_id", transferId)
            PendingIntent.getBroadcast(
                context,
                (owner.epoch.toString() + ":" + action + ":" + transferId).hashCode(),
                putOwnerExtras(intent, owner),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }

    fun createActivityPendingIntent(intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun buildActionUri(action: String, transferId: String, owner: Account): Uri =
        Uri.Builder()
            .scheme("pritabex-action")
            .authority("verified")
            .appendPath(owner.epoch.toString())
            .appendPath(owner.relay)
            .appendPath(owner.id)
            .appendPath(owner.device)
            .appendPath(action)
            .appendPath(transferId)
            .build()

    fun putOwnerExtras(intent: Intent, owner: Account): Intent =
        intent.putExtra("action_owner_account", owner.id)
            .putExtra("action_owner_device", owner.device)
            .putExtra("action_owner_relay", owner.relay)
            .putExtra("action_owner_epoch", owner.epoch)

    private fun notificationId(transferId: String): Int =
        Base64Encoder.stableId("transfer", transferId)
}
