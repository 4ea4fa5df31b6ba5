/*
 * A clipboard delivery ack still to be sent: account, device, event id, source device, relay and
 * an optional kind ("rich" or "plain").
 */
package app.auth

data class PendingAck(
    val accountId: String,
    val deviceId: String,
    val eventId: Long,
    val sourceDeviceId: String,
    val relayBinding: String,
    val kind: String?,
)
