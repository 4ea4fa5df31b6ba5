/*
 * A clipboard delivery ack still to be sent: account, device, event id, source device, relay and
 * an optional kind ("rich" or "plain").
 */
package app.auth

data class PendingAck(
    val account: String,
    val device: String,
    val timestamp: Long,
    val id: String,
    val relay: String,
    val suffix: String?,
)
