/*
 * Builds an approved device session from the pending request, the issued tokens and the chosen
 * folder, and stores it through tokenStore.saveSession in one call. Afterwards it clears the
 * approval status and sets the signing-in flag on JoinViewModel.
 */
package app.join

import com.pritabex.app.data.model.DeviceTokenInfo
import app.auth.ApprovedDeviceKeyGrant
import app.auth.PendingRequest

// Saves the approved device session and marks the join as signing in.
internal class SessionSaveAction(
    private val viewModel: JoinViewModel,
    private val currentVerify: PendingRequest,
    private val sessionUserName: DeviceTokenInfo,
    private val folderId: String,
    private val selectedFolderName: String?,
    private val folderPassphrase: String?,
    private val folderKey: String,
) : () -> Unit {
    override fun invoke() {
        val tokenStore = viewModel.tokenStore
        val serverUrl = currentVerify.serverUrl
        val userDeviceId = sessionUserName.deviceId
        // A blank device name from the token info falls back to the name on the pending request.
        val userDeviceName = if (sessionUserName.deviceName.isBlank()) currentVerify.deviceName else sessionUserName.deviceName
        val userId = sessionUserName.userId
        val accessToken = sessionUserName.accessToken
        val refreshToken = sessionUserName.refreshToken
        // The grant ties this request's id to the folder key.
        val deviceKeyGrant = ApprovedDeviceKeyGrant(currentVerify.requestId, folderKey)
        val folderId = folderId
        val folderName = selectedFolderName
        // This is true only for a non-blank name, so null or "  " gives false.
        val owns_folder = !selectedFolderName.isNullOrBlank()
        val folderPassphrase = folderPassphrase
        // Arguments are positional and must stay in saveSession's parameter order.
        tokenStore.saveSession(
            serverUrl,
            userDeviceId,
            userDeviceName,
            userId,
            accessToken,
            refreshToken,
            folderId,
            folderName,
            owns_folder,
            folderPassphrase,
            deviceKeyGrant,
        )
        // The approval status is cleared before the signing-in flag is raised.
        viewModel._uiState.value = viewModel._uiState.value.copy(approvalStatus = null)
        viewModel._isSigningIn.value = true
    }
}
