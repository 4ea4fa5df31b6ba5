/*
 * The approved key grant a new device receives with its session: the request and its public key.
 */
package app.auth

data class ApprovedDeviceKeyGrant(
    val requestId: String,
    val devicePublicKey: String,
)
