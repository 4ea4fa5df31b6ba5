/*
 * A device-link request waiting for approval, as EncryptedSessionStore keeps it.
 */
package app.auth

data class PendingRequest(
    val serverUrl: String,
    val requestId: String,
    val pollToken: String,
    val folderId: String,
    val deviceId: String,
    val deviceName: String,
    val wrapSecret: String?,
)
