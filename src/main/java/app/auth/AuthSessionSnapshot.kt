/*
 * Immutable snapshot of a session's tokens, ids, scope and expiry; toString hides every value.
 */
package app.auth

data class AuthSessionSnapshot(
    val sessionId: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val deviceId: String?,
    val userId: String?,
    val scope: String?,
    val expiresAt: Long,
) {
    /**
     * Ignores userId and scope, so snapshots differing only there count as the same credentials.
     */
    fun sameCredentials(other: AuthSessionSnapshot): Boolean =
        sessionId == other.sessionId &&
            accessToken == other.accessToken &&
            refreshToken == other.refreshToken &&
            deviceId == other.deviceId &&
            expiresAt == other.expiresAt

    override fun toString(): String = "AuthSessionSnapshot(redacted)"
}
