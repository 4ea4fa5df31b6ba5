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
import io.sentry.k4_2
import java.util.Base64
import javax.inject.Inject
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
import app.auth.parseLink
import app.auth.validInviteCode
import app.crypto.FolderKeyWrap
import app.data.support.ClipboardSupport
import app.diagnostics.SentryScopeAction

@HiltViewModel
class JoinViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val tokenStore: EncryptedSessionStore,
    private val deviceKeyStore: DeviceKeyStore,
    private val issuerBoundApiFactory: IssuerBoundApiFactory,
) : ViewModel() {

    /**
     * The device name is set at construction, so the form shows it before the user types anything.
     */
    private val _uiState = MutableStateFlow(JoinUiState(deviceName = ClipboardSupport.getDeviceDisplayName(appContext)))
    val uiState: StateFlow<JoinUiState> = _uiState

    private val _isSigningIn = MutableStateFlow(false)
    val isSigningIn: StateFlow<Boolean> = _isSigningIn

    private var joinJob: Job? = null

    private var isWaitingForApproval = false

    // Account to resume the join with once sign-in has completed.
    private var inviteType: AuthSessionSnapshot? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Resumes a join only when an identity is present and the given account matches the current
     * session's account. Otherwise it leaves loading off and shows an error.
     */
    fun resumeJoinAfterSignIn(code: String?, identity: String?, account: AuthSessionSnapshot?) {
        if (identity.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = appContext.getString(R.string.join_err_identity_missing),
            )
            return
        }
        val session = tokenStore.currentSession()
        // A null account never matches, so it ends in the sign-in-first error.
        if (account != null && session.account.matches(account)) {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            viewModelScope.launch(block = androidx.lifecycle.k0_2(session, this, code, identity, null, 17))
            return
        }
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = appContext.getString(R.string.join_err_signin_before_activation),
        )
    }

    fun join() {
        val value = _uiState.value
        val code = value.pendingJoinCode
        val input = value.linkInput
        val identity = value.pendingIdentity
        // A pending code plus identity take priority over whatever is in the link field.
        // inviteType may still be null here.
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
        // Both checks run on the same raw input, which is accepted if either one succeeds.
        val link = parseLink(input)
        val inviteCode = validInviteCode(input)
        if (link == null && inviteCode == null) {
            _uiState.value = value.copy(error = appContext.getString(R.string.join_err_not_a_link))
            return
        }
        // Only a full link carries an origin. A bare invite code falls back to the stored server.
        val linkOrigin = if (link != null) originOf(input) else null
        val storedServer = tokenStore.serverUrl
        // Prefer the link's own server, then the stored one, then the default.
        val server = SecureUrls.normalizeOrigin(linkOrigin)
            ?: SecureUrls.normalizeOrigin(storedServer)
            ?: "https://quillnest.example"
        _uiState.value = value.copy(isLoading = true, error = null)
        val session = tokenStore.currentSession()
        val account = session.account
        val token = account.token
        // Trailing slashes are trimmed only from the server side. A blank or missing token is
        // never treated as the same issuer.
        val sameIssuer = !token.isNullOrBlank() && account.origin == server.trimEnd('/')
        viewModelScope.launch(
            block = LinkJoinTask(this, server, account, sameIssuer, session, value, link, inviteCode, null),
        )
    }

    fun startWaitingForApproval(pending: PendingRequest?) {
        // Cancels the previous poll before the stale check, so an early return still stops it.
        joinJob?.cancel()
        val session = tokenStore.currentSession()
        // Polls only for the request the store currently holds; any other request is ignored.
        if (session.pending != pending) {
            return
        }
        isWaitingForApproval = false
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            inviteKind = InviteKind.AccountDevice,
            waitingForDeviceApproval = true,
            folderName = null,
            approvalStatus = appContext.getString(R.string.join_status_waiting),
        )
        joinJob = viewModelScope.launch(block = ApprovalPollTask(this, session, pending, null))
    }

    internal suspend fun completeJoin(
        session: SessionHolder,
        pending: PendingRequest,
        nameOverride: String?,
        folderKey: String?,
        tokenInfo: DeviceTokenInfo?,
        joinCode: String?,
        joinSecret: String?,
    ) {
        // A blank override falls back to the pending request's display name.
        val deviceName = nameOverride?.takeIf { it.isNotBlank() } ?: pending.displayName
        val joinResult: String = withContext(
            Dispatchers.IO,
            JoinRequestTask(joinCode, pending, joinSecret, deviceName, null),
        )
        val deviceKey: String = withContext(Dispatchers.IO, DeviceKeyTask(this, null, 1))
        // This runs only after both IO steps return. An exception from either leaves the store
        // untouched.
        tokenStore.update(
            session,
            JoinCompletion(this, pending, tokenInfo, deviceName, folderKey, joinResult, deviceKey),
        )
    }

    internal fun abandonSession(session: SessionHolder) {
        // Reporting errors are swallowed so session cleanup always runs.
        try {
            k4_2.i(SentryScopeAction(9))
        } catch (e: Exception) {
            // Reporting is best-effort.
        }
        // Checking isCurrent keeps a stale session from overwriting a newer one.
        if (tokenStore.isCurrent(session)) {
            tokenStore.update(session, SessionCallback(this, 0))
        }
    }

    /**
     * Matching ignores case, and a null or unrecognised type gives null.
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
     * Returns the unwrapped key as standard Base64, or null when the envelope or secret is missing
     * or unwrapping throws.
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
            val key = FolderKeyWrap.unwrap(envelope, keyId ?: "", wrapSecret, associatedData)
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
