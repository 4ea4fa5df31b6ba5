/*
 * Writes the joined device's tokens, name, folder and folder key to the token store, then reads
 * back the current session and returns it. Email and its verified flag are copied from preferences
 * only when hasEmail is true. notifyUser picks between showing a pending membership and marking
 * sign-in as started.
 */
package app.join

import com.pritabex.app.data.model.DeviceTokenInfo

class SessionSaveAction2(
    private val repository: JoinViewModel,
    private val deviceInfo: DeviceTokenInfo,
    private val folderId: String,
    private val fallbackName: String,
    private val host: String,
    private val folderKey: String?,
    private val hasEmail: Boolean,
    private val notifyUser: Boolean
) : () -> Any? {
    override fun invoke(): Any? {
        val store = repository.tokenStore
        val deviceId = deviceInfo.deviceId
        val deviceName = deviceInfo.deviceName
        // A blank server device name is replaced by the name the join request sent.
        val name = (if (deviceName.isBlank()) this.fallbackName else deviceName)
        val userId = deviceInfo.userId
        store.saveSession(
            host, deviceId, name,
            userId, deviceInfo.accessToken,
            deviceInfo.refreshToken, folderId,
            if (hasEmail) store.prefs.getString("email", null) else null,
            hasEmail && store.prefs.getBoolean("email_verified", false),
            folderKey
        )
        // The session is read back from the store rather than built locally, so the caller gets
        // exactly what was saved.
        val session = repository.tokenStore.currentAuthSession()

        repository.inviteType = session
        if (notifyUser) {
            repository._uiState.value = repository._uiState.value.copy(
                error = null,
                pendingMembershipFolderId = folderId,
                pendingMembershipUserId = deviceInfo.userId
            )
        } else {
            repository._isSigningIn.value = true
        }
        return session
    }
}
