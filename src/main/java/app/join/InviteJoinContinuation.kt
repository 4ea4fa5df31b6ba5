/*
 * Sends one invite-consume request for this device and turns the server's answer into join state.
 * The request carries a join request ID, the device name, the stored public key, an access token
 * when signed in, and the invite link's ID and secret. On success it either stores a pending
 * approval request and launches its follow-up, or unwraps the folder key and saves the session
 * through SessionSaveAction2. Every outcome is written to the view model's UI state only after the
 * shared transaction is checked against the token store.
 */
package app.join

import kotlinx.coroutines.launch
import app.async.SuspendAction
import android.os.Build
import android.util.Log
import app.auth.AuthSessionSnapshot
import app.auth.ErrorMessages
import app.auth.ParsedInvite
import app.auth.PendingRequest
import app.auth.SessionHolder
import com.posthog.PostHog
import com.pritabex.app.R
import com.pritabex.app.data.model.ConsumeInviteRequest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a suspend lambda on a coroutine scope, so the caller can launch it directly; all fields
 * are fixed when the object is built and are read once per call.
 */
internal class InviteJoinContinuation(
    private val repository: JoinViewModel,
    private val host: String,
    private val session: AuthSessionSnapshot,
    private val hasSession: Boolean,
    private val transaction: SessionHolder,
    private val deviceSettings: JoinUiState,
    private val inviteLink: ParsedInvite?,
    private val inviteToken: String?
) : suspend (CoroutineScope) -> Unit {

    /*
        Invite join flow:
        1. Build the issuer-bound API client
        2. Reuse the session's join request ID or create a new one
        3. Consume the invite
        4a. If approval is pending: store the pending request and launch its follow-up
        4b. Otherwise: unwrap the folder key and save the session for the joined folder
        5. Show an error message if anything fails
        */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val inviteBE = repository.issuerBoundApiFactory.create(host, session, hasSession, transaction)
            val keyPairStore = repository.deviceKeyStore
            // A current session reuses its device ID as the join request ID; otherwise a random
            // UUID with its hyphens removed is used, so a value like "123e4567-e89b-…" is sent as
            // 32 characters with no dashes.
            val joinRequestId = (if (hasSession) session.deviceId else null)
                ?: UUID.randomUUID().toString().replace("-", "")
            // A blank name from the settings falls back to the hardware model string.
            val deviceName = deviceSettings.deviceName.ifBlank { Build.MODEL }
            val inviteId = inviteLink?.inviteId
            val joinSecret = inviteLink?.secret
            val publicKey = keyPairStore.getStoredPublicKey()
            val nonEncryptPublicKey = keyPairStore.getStoredPublicKey()
            // The access token is sent only when a session exists, so an unsigned device joins
            // with the invite secret or invite token alone.
            val authJoinToken = if (hasSession) session.accessToken else null
            val joinRequest = ConsumeInviteRequest(
                inviteId,
                joinSecret,
                joinRequestId,
                deviceName,
                "android",
                publicKey,
                authJoinToken,
                inviteToken,
                nonEncryptPublicKey
            )
            // Any exception from building the client or making this call skips to failWith, which
            // leaves the UI untouched if the transaction is no longer current.
            val response = inviteBE.consumeInvite(joinRequest)

            val uiState = repository._uiState
            val store = repository.tokenStore
            val context = repository.appContext

            // This check sits after the network round trip and before the response changes the UI
            // or the session.
            store.requireOperation(transaction)
            if (response.isSuccessful()) {
                PostHog.capture("funnel_step", properties = mapOf("step" to "invite_joined"))
                // A success with no body throws here and lands in failWith.
                val body = response.body()!!
                val device = body.device
                if (body.status.equals("pending_approval", ignoreCase = true)) {
                    val pendingRequestId = body.joinRequestId
                    val pollToken = body.pollToken
                    val pendingFolderId = body.folderId
                    // All three values are needed to poll for approval; if any is null or blank,
                    // the flow stops with an error and no request is stored.
                    if (pendingRequestId.isNullOrBlank() || pollToken.isNullOrBlank() || pendingFolderId.isNullOrBlank()) {
                        uiState.value = uiState.value.copy(
                            isLoading = false,
                            error = context.getString(R.string.join_err_approval_start),
                            pendingMembershipFolderId = null
                        )
                        return
                    }
                    val pendingRequest = PendingRequest(
                            host, pendingRequestId, pollToken, pendingFolderId, joinRequestId, deviceName, inviteLink?.wrapSecret)
                    // Stores the request and starts polling for its approval. A null result launches
                    // no follow-up.
                    val result = store.runIfOperation(transaction, SignInAction(repository, pendingRequest, 1))
                    if (result != null) {
                        repository.scope.launch(block = SuspendAction(result, repository, null, 13))
                    }
                } else {
                    val folderId = body.folderId
                    val folderKeyCiphertext = body.e2eFolderKeyCiphertext
                    val folderKeyNonce = body.e2eFolderKeyNonce
                    // Both a device and a non-blank folder ID are required to save a session;
                    // otherwise the response counts as incomplete.
                    if (device != null && !folderId.isNullOrBlank()) {
                        val upssecret = inviteLink?.wrapSecret
                        val folderKey = repository.unwrapFolderKey(folderKeyCiphertext, folderKeyNonce, upssecret, folderId)
                        // A "pending" membership makes the save step record the pending folder and
                        // user in the UI state instead of marking sign-in as started.
                        val pendingMembership = body.membershipStatus.equals("pending", ignoreCase = true)
                        val snapshot = store.runIfOperation(transaction, SessionSaveAction2(repository, device, folderId, deviceName, host, folderKey, hasSession, pendingMembership))
                        if (pendingMembership) {
                            // The snapshot returned by the save step is handed on so the join
                            // resumes for that folder and user.
                            repository.resumeJoinAfterSignIn(folderId, device.userId, snapshot as AuthSessionSnapshot)
                        }
                    } else {
                        uiState.value = uiState.value.copy(
                            isLoading = false,
                            error = context.getString(R.string.join_err_response_incomplete),
                            pendingMembershipFolderId = null
                        )
                    }
                }
            } else {
                val errorBody = response.errorBody()?.string()
                // 409 is split by the error body text: a scope mismatch points the user to their
                // contacts, while any other 409 is reported as used or expired.
                val errorMessage = when (response.code()) {
                    409 -> if (errorBody != null && errorBody.contains("invite_scope_mismatch")) {
                        context.getString(R.string.join_contact_open_from_contacts)
                    } else {
                        context.getString(R.string.join_err_used_or_expired)
                    }
                    410 -> context.getString(R.string.join_err_expired)
                    429 -> context.getString(R.string.join_err_too_many)
                    else -> {
                        // Only codes without their own message are logged.
                        Log.w("ExampleApp/Join", "join rejected HTTP ${response.code()}")
                        context.getString(R.string.join_err_failed)
                    }
                }
                PostHog.capture("activation_failed", properties = mapOf("cause" to "pairing_rejected"))
                uiState.value = uiState.value.copy(isLoading = false, error = errorMessage, pendingMembershipFolderId = null)
            }
        } catch (e: Exception) {
            failWith(e)
        }
    }

    private fun failWith(e: Exception) {
        // Errors from a transaction that is no longer current are dropped silently.
        if (!repository.tokenStore.isOperationCurrent(transaction)) return
        repository._uiState.value = repository._uiState.value.copy(
            isLoading = false,
            error = ErrorMessages.throwableErrorMessage(repository.appContext, e, "join"),
            pendingMembershipFolderId = null
        )
    }
}
