/*
 * What the start needs from the session store: signed in or not, a pending device link, a notice.
 */
package app.auth

data class StartupSnapshot(
    val isLoggedIn: Boolean,
    val pendingDeviceLink: PendingRequest?,
    val notice: String?,
)
