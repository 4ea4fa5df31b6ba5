/*
 * A clipboard publish kept until it is sent, bound to the account, device and relay it was made for.
 */
package app.auth

data class ScopeEntry(
    val accountId: String,
    val deviceId: String,
    val clientEventId: String,
    val contentType: String,
    val text: String?,
    val payloadBase64: String?,
    val encrypted: Boolean,
    val keyVersion: Int,
    val recipientDeviceIds: Set<String>,
    val relayBinding: String?,
)
