/*
 * Drives the join screen by turning a typed or opened invite link, or a bare invite code, into
 * server requests, and reports progress through two state flows that the UI reads. Each network
 * step first takes an operation holder from the session store and checks it again before writing
 * results, so answers from a superseded step are dropped. A join may stop for sign-in and later
 * resume through the pending folder and user ids, or it may switch to polling for device approval.
 * On completion the folder key is unwrapped and the session is saved through the same operation
 * holder.
 */
package app.join

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritabex.app.R
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.model.DeviceTokenInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.Sentry
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.auth.AuthSessionSnapshot
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.PendingRequest
import app.auth.SecureUrls
import app.auth.SessionHolder
import app.auth.originOf
import app.auth.parseInvite
import app.auth.validInviteCode
import app.clipboard.crypto.decryptInviteEnvelope
import com.pritabex.app.data.api.ErrorReportAction

@HiltViewModel
class JoinViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val tokenStore: EncryptedSessionStore,
    internal val deviceKeyStore: DeviceKeyStore,
    internal val issuerBoundApiFactory: IssuerBoundApiFactory,
) : ViewModel() {

    /**
     * Starts with the device's display name filled in. Every later update copies the current
     * value, so any field an update does not name keeps its value.
     */
    internal val _uiState = MutableStateFlow(JoinUiState(deviceName = getDeviceDisplayName(appContext)))
    val uiState: StateFlow<JoinUiState> = _uiState

    /**
     * Set to true in resumeJoinAfterSignIn once the membership request succeeds.
     */
    internal val _isSigningIn = MutableStateFlow(false)
    val isSigningIn: StateFlow<Boolean> = _isSigningIn

    /**
     * Kept so that starting a new approval wait cancels the previous poll first.
     */
    internal var joinJob: Job? = null

    /** Set when a link opened from outside replaced the one in the form. */
    internal var linkChanged = false

    internal var isWaitingForApproval = false

    // Account to resume the join with once sign-in has completed.
    internal var inviteType: AuthSessionSnapshot? = null

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sign-in's view model (JoinScreen hands the activity's): a bare invite code joins on the server it resolves. */
    internal var signIn = SignInViewModel(appContext, tokenStore, deviceKeyStore)

    /**
     * Finishes a join that stopped for sign-in. The membership is accepted only when the given
     * account has the same credentials as the store's current session; otherwise the user is told
     * to sign in first. A blank identity fails before any operation begins.
     */
    fun resumeJoinAfterSignIn(code: String?, identity: String?, account: AuthSessionSnapshot?) {
        if (identity.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = appContext.getString(R.string.join_err_identity_missing),
            )
            return
        }
        val session = tokenStore.beginOperation()
        if (account != null && session.session.sameCredentials(account)) {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Accepts the folder membership on the account's server.
            viewModelScope.launch {
                try {
                    // Bound to the account's own server, with a null server URL passed as empty.
                    val api = issuerBoundApiFactory.create(account.serverUrl.orEmpty(), account, true, session)
                    val response = api.acceptFolderMembership(code.orEmpty(), identity)
                    tokenStore.requireOperation(session)
                    if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code()}")
                    _uiState.value = _uiState.value.copy(isLoading = false, pendingMembershipFolderId = null, pendingMembershipUserId = null)
                    _isSigningIn.value = true
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends as cancelled instead of
                    // showing the activation error.
                    throw e
                } catch (e: Exception) {
                    // Any failure from a stale operation ends silently. For a current one, a
                    // non-success status such as 500 becomes the IOException above and shows the
                    // activation-waiting error.
                    if (!tokenStore.isOperationCurrent(session)) return@launch
                    _uiState.value = _uiState.value.copy(isLoading = false, error = appContext.getString(R.string.join_err_activation_waiting))
                }
            }
            return
        }
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = appContext.getString(R.string.join_err_signin_before_activation),
        )
    }

    /**
     * Picks one of three paths from the current state: resume a pending membership, refuse a
     * contact invite, or resolve the link or code to a server and launch InviteJoinContinuation.
     */
    fun join() {
        val value = _uiState.value
        val code = value.pendingMembershipFolderId
        val input = value.inviteLink
        val identity = value.pendingMembershipUserId
        // Both pending ids must be non-blank to resume, and the account comes from inviteType. If
        // only one id is set, the code falls through to the link path.
        if (!code.isNullOrBlank() && !identity.isNullOrBlank()) {
            resumeJoinAfterSignIn(code, identity, inviteType)
            return
        }
        if (value.inviteKind == InviteKind.ContactInvite) {
            _uiState.value = value.copy(
                isLoading = false,
                error = appContext.getString(R.string.join_contact_open_from_contacts),
            )
            return
        }
        // Either check may succeed on its own. The input is rejected only when both return null.
        val link = parseInvite(input)
        val inviteCode = validInviteCode(input)
        if (link == null && inviteCode == null) {
            _uiState.value = value.copy(error = appContext.getString(R.string.join_err_not_a_link))
            return
        }
        // Only a full link carries an origin. A bare invite code goes to the server sign-in would use.
        val linkOrigin = if (link != null) originOf(input) else null
        // Prefer the link's own server, then the one typed on the sign-in screen, the stored one, the default.
        val server = SecureUrls.normalizeUrl(linkOrigin)
            ?: signIn.resolveServerUrl()
        _uiState.value = value.copy(isLoading = true, error = null)
        val session = tokenStore.beginOperation()
        val account = session.session
        val token = account.accessToken
        // A stored sign-in is reused only if it has a token and its server equals the chosen one.
        // The trailing slash is trimmed from the chosen server only, so a server ending in '/'
        // still matches a stored URL without it.
        val sameIssuer = !token.isNullOrBlank() && account.serverUrl == server.trimEnd('/')
        viewModelScope.launch(
            block = InviteJoinContinuation(this, server, account, sameIssuer, session, value, link, inviteCode),
        )
    }

    /**
     * Cancels any running poll first. It then starts polling only when the pending request matches
     * the account of the new operation; otherwise it returns and leaves the UI state unchanged.
     */
    fun startWaitingForApproval(pending: PendingRequest?) {
        joinJob?.cancel()
        val session = tokenStore.beginOperation()
        if (pending == null || session.account != pending) {
            return
        }
        isWaitingForApproval = false
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            inviteKind = InviteKind.AccountDevice,
            waitingForDeviceApproval = true,
            approvalStatus = appContext.getString(R.string.join_status_waiting),
        )
        // The job is kept so the next call can cancel this poll.
        joinJob = viewModelScope.launch(block = JoinPollLambda(this, session, pending))
    }

    /** The invite link as typed. */
    fun updateInviteLink(link: String) {
        val uiState = _uiState
        // Only a changed link cancels the join under way for the old one: its operation goes
        // stale, so its late answer is dropped, and its loading flag goes with it. The state
        // update below runs either way, clearing the invite kind, the error and the resolving flag.
        val changed = uiState.value.inviteLink != link
        if (changed) {
            tokenStore.advanceGeneration()
        }
        uiState.value = uiState.value.copy(
            inviteLink = link,
            inviteKind = null,
            error = null,
            isResolvingInviteKind = false,
            isLoading = uiState.value.isLoading && !changed,
        )
    }

    /** An invite link opened from outside the app: it fills the form and joins. */
    fun handleDeepLink(uri: android.net.Uri) {
        // join() reads _uiState again, so the link set here is the one it parses.
        _uiState.value = _uiState.value.copy(inviteLink = uri.toString(), openedFromLink = true)
        join()
    }

    /** Resumes waiting for approval of a join request stored earlier. */
    fun checkPairingStatus() {
        viewModelScope.launch { DeviceLinkLambda(this@JoinViewModel, 0)() }
    }

    /**
     * Unwraps the folder key and fetches the device key on the IO dispatcher. It then hands both
     * to SessionSaveAction through runIfOperation with the same session holder.
     */
    internal suspend fun completeJoin(
        session: SessionHolder,
        pending: PendingRequest,
        nameOverride: String?,
        folderKey: String?,
        tokenInfo: DeviceTokenInfo?,
        joinCode: String?,
        joinSecret: String?,
    ) {
        // A null or blank override falls back to the folder id, so "  " gives pending.folderId.
        // The chosen name also serves as the associated data for the unwrap.
        val deviceName = nameOverride?.takeIf { it.isNotBlank() } ?: pending.folderId
        // The join code is passed as the envelope and the join secret as the key id, while the
        // wrap secret comes from the pending request. A null result leaves the folder key absent
        // instead of failing the join.
        val joinResult = withContext(Dispatchers.IO) { unwrapFolderKey(joinCode, joinSecret, pending.wrapSecret, deviceName) }
        val deviceKey = withContext(Dispatchers.IO) { DeviceLinkLambda(this@JoinViewModel, 1)() } as String
        tokenStore.runIfOperation(
            session,
            SessionSaveAction(this, pending, tokenInfo!!, deviceName, folderKey, joinResult, deviceKey),
        )
    }

    /**
     * Reports the abandoned join first; a reporting failure is swallowed. After that it runs
     * AppComponent(this, 0) only if this operation is still current.
     */
    internal fun abandonSession(session: SessionHolder) {
        try {
            Sentry.withScope(ErrorReportAction("android_join_abandoned", 9))
        } catch (e: Exception) {
            // Reporting is best-effort.
        }
        if (tokenStore.isOperationCurrent(session)) {
            tokenStore.runIfOperation(session, AppComponent(this, 0))
        }
    }

    /**
     * Matches case-insensitively, so "Folder" and "FOLDER" both give FolderShare. A null or any
     * other value gives null.
     */
    internal fun inviteKindOf(type: String?): InviteKind? {
        if (type.equals("account", ignoreCase = true)) {
            return InviteKind.AccountDevice
        }
        if (type.equals("folder", ignoreCase = true)) {
            return InviteKind.FolderShare
        }
        if (type.equals("contact", ignoreCase = true)) {
            return InviteKind.ContactInvite
        }
        return null
    }

    /**
     * Returns the decrypted folder key as Base64, or null when there is no envelope, no wrap
     * secret, or decryption throws. A missing key id or associated data is passed as an empty
     * string. Failures are logged and not thrown, so a null result alone does not tell a folder
     * without an envelope from a failed unwrap.
     */
    internal fun unwrapFolderKey(envelope: String?, keyId: String?, wrapSecret: String?, associatedData: String?): String? {
        if (envelope.isNullOrBlank()) {
            Log.d("Quillnest/E2E", "[join] No folder-key envelope (non-E2E folder or E2E gate off).")
            return null
        }
        if (wrapSecret.isNullOrBlank()) {
            Log.w(
                "Quillnest/E2E",
                "[join] Folder-key envelope received but wrapSecret is absent from the link \u2014 E2E folder content cannot be decrypted on this device.",
            )
            return null
        }
        return try {
            val key = decryptInviteEnvelope(envelope, keyId ?: "", wrapSecret, associatedData ?: "")
            Base64.getEncoder().encodeToString(key)
        } catch (e: Exception) {
            Log.e(
                "Quillnest/E2E",
                "[join] Folder key unwrap FAILED \u2014 folder content will be inaccessible: " + e.message,
            )
            null
        }
    }
}
