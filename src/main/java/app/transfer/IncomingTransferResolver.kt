/*
 * Turns a push payload into a notification spec for an incoming clip or file, or returns null when
 * the event does not apply to this session and device. The session's fingerprint, key and device
 * id are taken first. The event_id is required, and event_type then picks the path. Clips are
 * looked up among recent clipboard events, and files are looked up in the cached inbox after a
 * refresh. The code checks again that the session is current after each repository call and before
 * returning, and it confirms the identity for the session key before handing back a spec.
 */
package app.transfer

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.sessionFingerprint
import app.auth.toSessionKey
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.FileRepository

class IncomingTransferResolver(
    val tokenStore: EncryptedSessionStore,
    val clipboardRepository: ClipboardRepository,
    val fileRepository: FileRepository,
    val cachedFileDao: CachedFileDao,
) {

    suspend fun resolveIncoming(authSession: AuthSessionSnapshot, data: Map<String, String>): PushNotificationSpec? {
        // With no fingerprint there is no spec; the fingerprint also scopes the cached-file lookup
        // and check.
        val ownerScope = authSession.sessionFingerprint() ?: return null
        val sessionKey = authSession.toSessionKey()
        // The session's device id is matched against clip recipients and the file's receiver.
        val tokenValue = authSession.deviceId
        tokenStore.requireCurrentAuthSession(authSession)
        val eventId = data["event_id"]?.takeIf { it.isNotBlank() } ?: return null
        if (data["event_type"] == "incoming_clip") {
            // The clip id must parse as a positive Long, so "0", "-3" or "abc" give null.
            val clipId = eventId.toLongOrNull()?.takeIf { it > 0 } ?: return null
            // Only the 10 most recent events are searched, so an older clip yields null.
            val clipResponse = clipboardRepository.loadRecentEvents(10, sessionKey)
            tokenStore.requireCurrentAuthSession(authSession)
            // Both no match and more than one event with the same id give null.
            val targetClip = clipResponse.events.filter { it.id == clipId }.singleOrNull() ?: return null
            val recipientDevices = targetClip.recipientDeviceIds
            // Encrypted clips never produce a spec. An empty recipient list passes; otherwise
            // this device's id must be in it.
            if (targetClip.encrypted || (recipientDevices.isNotEmpty() && tokenValue !in recipientDevices)) {
                return null
            }
            val contentType = targetClip.contentType
            // Types compare case-insensitively, so "IMAGE/PNG" counts as an image, while a type
            // such as "image/jpeg" is rejected below.
            val isImage = contentType.equals("image/png", ignoreCase = true)
            val isText = contentType.equals("text/plain", ignoreCase = true)
            if (!isImage && !isText) return null
            if (isText) {
                val text = targetClip.text
                if (text.isNullOrBlank()) return null
            }
            if (isImage) {
                val payload = targetClip.payloadBase64
                if (payload.isNullOrBlank()) return null
            }
            val notification = PushNotificationSpec(
                eventType = "incoming_clip",
                eventId = eventId,
                title = if (isImage) "New clipboard image" else "New clipboard text",
                body = "Ready to copy",
                canCopy = true,
                canSave = false,
                destination = "clipboard",
                channelId = "clipboard",
            )
            tokenStore.requireCurrentAuthSession(authSession)
            tokenStore.requireIdentity(sessionKey)
            return notification
        }
        // Any other event type, including a missing one, yields null.
        if (data["event_type"] != "incoming_file") return null
        // The inbox is refreshed before the cache is read, so a file just sent can be found by id.
        fileRepository.refreshInbox(false, authSession)
        tokenStore.requireCurrentAuthSession(authSession)
        val cachedFile = cachedFileDao.getById(eventId, ownerScope) ?: return null
        tokenStore.requireCurrentAuthSession(authSession)
        // The owner scope is checked again on the row itself, along with the receiver and the
        // deleted and dismissed flags.
        if (
            cachedFile.ownerScope != ownerScope ||
            cachedFile.receiverDeviceId != tokenValue ||
            cachedFile.isDeleted ||
            cachedFile.locallyDismissed
        ) {
            return null
        }
        // A null or blank file name falls back to a generic title.
        val name = cachedFile.originalFileName.orEmpty().ifBlank { "A file was sent to you" }
        val notification = PushNotificationSpec(
            eventType = "incoming_file",
            eventId = eventId,
            title = name,
            body = "Ready to save",
            canCopy = false,
            canSave = true,
            destination = "files",
            channelId = "new_files",
        )
        tokenStore.requireCurrentAuthSession(authSession)
        tokenStore.requireIdentity(sessionKey)
        return notification
    }
}
