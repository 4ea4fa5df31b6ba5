/*
 * Immutable snapshot of a session's server, ids, tokens and epoch; toString hides every value.
 */
package app.auth

data class AuthSessionSnapshot(
    val serverUrl: String?,
    val userId: String?,
    val deviceId: String?,
    val folderId: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val epoch: Long,
) {
    /**
     * Ignores userId and folderId, so snapshots differing only there count as the same credentials.
     */
    fun sameCredentials(other: AuthSessionSnapshot): Boolean =
        serverUrl == other.serverUrl &&
            accessToken == other.accessToken &&
            refreshToken == other.refreshToken &&
            deviceId == other.deviceId &&
            epoch == other.epoch

    override fun toString(): String = "AuthSessionSnapshot(redacted)"
}
