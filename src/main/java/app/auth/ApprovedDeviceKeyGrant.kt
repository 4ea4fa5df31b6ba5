/*
 * The approved key grant a new device receives with its session: its public key and the request.
 */
package app.auth

data class ApprovedDeviceKeyGrant(
    val devicePublicKey: String,
    val requestId: String,
)
