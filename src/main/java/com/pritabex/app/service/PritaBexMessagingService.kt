/*
 * Turns Firebase Cloud Messaging traffic into local notifications and background work. A new push
 * token is handed to PushTokenRegistrar on an IO coroutine. For each message, the data map's
 * event_type and event_id pick a PushNotificationSpec with default title and body text, and that
 * spec is shown only inside the current identity's runIfIdentity block. incoming_file also
 * schedules an immediate sync first. When a session was valid on arrival, incoming_clip and
 * incoming_file also enqueue one VerifiedPushWorker per session and event.
 */
package com.pritabex.app.service

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.auth.validSession
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.managers.ServiceComponentManager
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.transfer.PushNotificationSpec
import app.transfer.PushTokenRegistrar
import app.transfer.TransferNotifier
import app.transfer.PushNotificationTask
import app.transfer.WorkScheduler

@AndroidEntryPoint
class PritaBexMessagingService : FirebaseMessagingService() {
  @Inject lateinit var notificationCenter: TransferNotifier
  @Inject lateinit var pushTokenRegistrar: PushTokenRegistrar
  @Inject lateinit var tokenStore: EncryptedSessionStore

  /** Members come from the service component before the service starts, as Hilt's base injects them. */
  override fun onCreate() {
    // The generated injector runs only while tokenStore is still unset, so members are never
    // injected twice; super.onCreate is called after it either way.
    if (!::tokenStore.isInitialized) {
      (ServiceComponentManager(this).generatedComponent() as PritaBexMessagingService_GeneratedInjector)
        .injectPritaBexMessagingService(this)
    }
    super.onCreate()
  }

  override fun onNewToken(token: String) {
    // The callback returns at once, and registration runs later on Dispatchers.IO in a new scope
    // made for each token.
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      pushTokenRegistrar.registerToken(token, null)
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // The session is read first, so the worker below is bound to the session as it stood when this
    // push arrived.
    val verifiedSession = tokenStore.validSession()
    val payload = message.data.toMap()
    val eventType = payload["event_type"].orEmpty()
    // This runs before any check, so it happens even when event_id is blank or no session exists.
    if (eventType == "incoming_file") WorkScheduler.scheduleImmediateSync(this)
    val sessionStore = notificationCenter.tokenStore
    val eventId = payload["event_id"].orEmpty()
    // A blank type or id yields no spec, so no notification is shown, though the later steps still
    // run.
    val spec = if (eventType.isBlank() || eventId.isBlank()) {
      null
    } else {
      when (eventType) {
        "contact_clipboard_offer", "incoming_clip" -> {
          // Missing content_type counts as text; "IMAGE/PNG" counts as an image because case is
          // ignored.
          val isImage = payload["content_type"].equals("image/png", ignoreCase = true)
          val title = payload["title"].orEmpty().ifBlank {
            if (isImage) "New clipboard image" else "New clipboard text"
          }
          val body = payload["body"].orEmpty().ifBlank { "Open PritaBex to view it" }
          // The fifth argument is true only for incoming_clip, and both trailing strings are
          // "clipboard".
          PushNotificationSpec(
            eventType, eventId, title, body, eventType == "incoming_clip", false, "clipboard", "clipboard"
          )
        }
        "contact_file_offer", "incoming_file" -> {
          val title = payload["title"].orEmpty().ifBlank { "A file was sent to you" }
          val body = payload["body"].orEmpty().ifBlank { "Open PritaBex to view it" }
          // Here the sixth argument is true only for incoming_file, with the trailing strings
          // "files" and "new_files".
          PushNotificationSpec(
            eventType, eventId, title, body, false, eventType == "incoming_file", "files", "new_files"
          )
        }
        "device_added" -> {
          val title = payload["title"].orEmpty().ifBlank { "New device connected" }
          val body = payload["body"].orEmpty().ifBlank { "Review your connected devices" }
          PushNotificationSpec(eventType, eventId, title, body, false, false, "devices", "devices")
        }
        else -> null
      }
    }
    if (spec != null) {
      // Without a current identity the spec is dropped, and a ClipMismatchException from
      // runIfIdentity drops it too.
      val owner = sessionStore.currentIdentity()
      if (owner != null) {
        try {
          sessionStore.runIfIdentity(owner) { PushNotificationTask(notificationCenter, owner, spec, 0).invoke() }
        } catch (ignored: ClipMismatchException) {
          // The notification is skipped
        }
      }
    }
    if (verifiedSession != null) {
      val relay = verifiedSession.serverUrl
      val pushEventId = payload["event_id"].orEmpty()
      // Only the two incoming_* types with a non-blank id reach the worker; offers and
      // device_added stop at the local notification.
      if (setOf("incoming_clip", "incoming_file").contains(eventType) && pushEventId.isNotBlank()) {
        // The work waits until a connected network is available.
        val constraints = Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
        val request = OneTimeWorkRequestBuilder<VerifiedPushWorker>()
          .setConstraints(constraints)
          .setInputData(
            workDataOf(
              "verified_push_type" to eventType,
              "verified_push_event" to pushEventId,
              "verified_push_relay" to relay,
              "verified_push_account" to verifiedSession.userId,
              "verified_push_device" to verifiedSession.deviceId,
              "verified_push_folder" to verifiedSession.folderId,
              "verified_push_epoch" to verifiedSession.epoch
            )
          )
          .build()
        // Unique work name from the session and the event, so a repeated push is enqueued once
        val workKey = listOf(
          relay.orEmpty(),
          verifiedSession.userId.orEmpty(),
          verifiedSession.deviceId.orEmpty(),
          verifiedSession.folderId.orEmpty(),
          verifiedSession.epoch.toString(),
          eventType,
          pushEventId
        ).joinToString("") { "${it.length}:$it" }
        // Each key part is written as length:value, so parts "ab","c" give "2:ab1:c" and "a","bc"
        // give "1:a2:bc", which never collide; the SHA-256 hex name is 64 characters long.
        val digest = MessageDigest.getInstance("SHA-256").digest(workKey.toByteArray(Charsets.UTF_8))
        // KEEP leaves existing pending or running work with this name in place and drops the new
        // request.
        WorkManager.getInstance(this)
          .enqueueUniqueWork(
            "verified_push_" + digest.joinToString("") { "%02x".format(it) },
            ExistingWorkPolicy.KEEP,
            request
          )
      }
    }
  }
}
