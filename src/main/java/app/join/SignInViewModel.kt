/*
 * Drives e-mail and deep-link sign-in for the join screen: it holds form state in a StateFlow,
 * picks the server, prepares the device key and device info, and launches the network work as
 * coroutines. Each attempt begins an operation on the encrypted session store, and edits to the
 * code or e-mail advance the store's generation. sendEmailCode requests a code, while verifyCode
 * and applyDeepLink both end in verify. createApi builds the Retrofit client used for requests.
 * refreshTokens yields a fresh access token for a verify from a device that already holds a
 * session.
 */
package app.join

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthSessionSnapshot
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.ErrorMessages
import app.auth.ParsedAuthLink
import app.auth.SecureUrls
import app.auth.SessionHolder
import app.auth.validSession
import com.google.gson.JsonParser
import com.pritabex.app.R
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@HiltViewModel
class SignInViewModel @Inject constructor(
    @ApplicationContext val appContext: Context,
    val tokenStore: EncryptedSessionStore,
    val deviceKeyStore: DeviceKeyStore,
) : ViewModel() {
    /**
     * Server chosen in memory, set by applyDeepLink without its trailing slash; resolveServerUrl
     * prefers it over the persisted one.
     */
    var serverUrl: String? = null

    /**
     * Starts with only the device's display name filled in; every later change replaces the whole
     * value with a copy.
     */
    internal val _uiState = MutableStateFlow(SignInUiState(deviceName = getDeviceDisplayName(appContext)))
    val uiState: StateFlow<SignInUiState> = _uiState
    /**
     * Within this class it is only ever set, to true, when verify launches a request.
     */
    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /**
     * Latest launched request; cancelSignIn cancels it, and each new launch overwrites the
     * reference.
     */
    var signInJob: Job? = null

    var pendingCallback: ParsedAuthLink? = null
    /**
     * Operation begun by sendEmailCode, or by onboardingOperation when no attempt exists yet.
     */
    var linkSession: SessionHolder? = null
    /**
     * Operation begun by verify; onboardingOperation prefers it over linkSession.
     */
    var attemptSession: SessionHolder? = null
    /**
     * The deep link the current verify came from, or null for a typed code.
     */
    var retryCallback: ParsedAuthLink? = null

    /** The code as typed: the verification under way for the previous code is dropped. */
    fun updateCode(code: String) {
        // Verification is reset and pending auth cancelled before the new code is stored.
        // The stale operation drops the old code's late answer; the error is cleared so an
        // earlier rejection does not stick to fresh input.
        tokenStore.advanceGeneration()
        cancelSignIn()
        val uiState = _uiState
        uiState.value = uiState.value.copy(code = code, isLoading = false, error = null)
    }

    /**
     * Unlike updateCode, a running request is not cancelled; the generation moves on and the error
     * and loading flag are cleared.
     */
    fun setEmail(email: String) {
        clearErrors()
        tokenStore.advanceGeneration()
        _uiState.value = _uiState.value.copy(email = email, isLoading = false, error = null)
    }

    /**
     * Tries the in-memory server, then the stored one, then a fixed default; a value that
     * normalizeUrl turns into null falls through, so with no in-memory server and a stored one
     * set, the stored one is used.
     */
    fun resolveServerUrl(): String {
        val inMemoryServerUrl = serverUrl
        val persistedServerUrl = tokenStore.serverUrl
        return (SecureUrls.normalizeUrl(inMemoryServerUrl)
            ?: SecureUrls.normalizeUrl(persistedServerUrl)
            ?: "https://service.example")
    }

    /**
     * Besides answering, puts an error in the form when the resolved server fails the secure-URL
     * check, so callers simply return on false.
     */
    fun isServerAllowed(): Boolean {
        if (SecureUrls.isSecureUrl(resolveServerUrl())) return true
        _uiState.value = _uiState.value.copy(error = "The server link is not a permitted endpoint")
        return false
    }

    /**
     * A previously verified key pair is reused before any new one is made; on failure the form
     * shows the error with loading cleared, and the failed Result makes callers' onSuccess blocks
     * skip the verify.
     */
    fun createDeviceKey(): Result<Pair<String, String>> = try {
        Result.success(deviceKeyStore.loadVerifiedKeyPair() ?: deviceKeyStore.getOrCreateKeyPair())
    } catch (e: Exception) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = ErrorMessages.throwableErrorMessage(appContext, e, "signin_device_key"),
        )
        Result.failure(e)
    }

    fun buildDeviceInfo(): EmailVerifyDevice {
        // Without a stored id, a random 32-character hex id is made for this request only; nothing
        // here saves it.
        val deviceId = tokenStore.getDeviceId() ?: UUID.randomUUID().toString().replace("-", "")
        // A blank name field falls back to the hardware model name.
        val deviceName = _uiState.value.deviceName.ifBlank { Build.MODEL }

        // The same stored public key fills both key fields, and the device always claims
        // end-to-end encryption and linking support.
        return EmailVerifyDevice(
            deviceId,
            deviceName,
            publicKey = deviceKeyStore.getStoredPublicKey(),
            encryptionPublicKey = deviceKeyStore.getStoredPublicKey(),
            supportsE2ee = true,
            supportsLinking = true,
        )
    }

    /**
     * Maps an HTTP status and its error body to a user message: 401 always gives the prior-owner
     * text whatever the body says; otherwise the body's reasonCode, or its error field when that
     * is missing, picks the text.
     */
    internal fun errorMessage(code: Int, error: String?): String {
        // Codes read from another device get wording that points back to that device for invalid
        // and expired codes.
        val fromAnotherDevice = _uiState.value.codeFromAnotherDevice
        return if (code == 401) {
            appContext.getString(R.string.signin_error_prior_owner)
                ?: "This device is linked to another account. Sign in to that account on this device and retry, or use a different device."
        } else {
            // A null, non-JSON or non-object body makes the parse throw and yields null, which
            // lands in the generic failure text; a body of {"error":"code_expired"} with
            // codeFromAnotherDevice false gives the e-mail expiry text.
            val reasonCode = try {
                JsonParser.parseString(error ?: "").asJsonObject.let {
                    it.get("reasonCode")?.asString ?: it.get("error")?.asString
                }
            } catch (_: Exception) { null }
            when (reasonCode) {
                "invalid_code" -> if (fromAnotherDevice) {
                    appContext.getString(R.string.signin_error_invalid_code_device)
                        ?: "That code didn't work. Your other device may have replaced it with a newer one — open Add device there again, or paste its full link instead."
                } else {
                    appContext.getString(R.string.signin_error_invalid_code_email)
                        ?: "That code doesn't match. Check the latest email."
                }
                "code_expired" -> if (fromAnotherDevice) {
                    appContext.getString(R.string.signin_error_code_expired_device)
                        ?: "That code expired. Open Add device on your other device for a fresh one."
                } else {
                    appContext.getString(R.string.signin_error_code_expired_email)
                        ?: "The code expired (60 min). Send a new one."
                }
                "too_many_attempts" -> appContext.getString(R.string.signin_error_too_many_attempts)
                    ?: "Too many attempts. Wait a minute, then request a new code."
                "device_limit_reached" -> appContext.getString(R.string.signin_error_device_limit_reached)
                    ?: "This account has reached its device limit. Revoke an old device or upgrade your plan, then try again."
                "device_limit" -> appContext.getString(R.string.signin_error_device_limit)
                    ?: "This sign-in link reached its device limit. Request a new code."
                "link_expired" -> appContext.getString(R.string.signin_error_link_expired)
                    ?: "That sign-in link expired. Enter your email to get a fresh one."
                else -> appContext.getString(R.string.error_signin_failed)
                    ?: "Sign-in didn't work. Check your connection and try again."
            }
        }
    }

    fun clearErrors() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * The access token to send with a verify from a device that already holds a session on this
     * server, refreshed first; null when there is no such session or the refresh fails.
     */
    internal suspend fun refreshTokens(serverUrl: String, deviceId: String, operation: SessionHolder): String? {
        val session = operation.session
        // No usable session for this server and device means no token, without any network call.
        if (!isSessionUsable(serverUrl, deviceId, session)) return null
        return try {
            val api = createApi(serverUrl, null, null, operation)
            // A missing refresh token throws here and is handled by the generic catch below, like
            // a network failure.
            val response = api.refreshToken(AuthRefreshRequest(session.refreshToken!!, deviceId))
            // A non-success status is treated like an empty reply, with a null body.
            val body = if (response.isSuccessful) response.body() else null
            // The lambda saves new tokens through tokenStore.refreshTokens with the expected
            // session passed along, and currentAuthSession supplies the store's live session.
            resolveRefreshedToken(
                session,
                serverUrl,
                deviceId,
                body,
                { expected, access, refresh -> tokenStore.refreshTokens(access, refresh, expected) },
                tokenStore::currentAuthSession,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of taking the fallback
            // below.
            throw e
        } catch (e: Exception) {
            // On any other failure the token is picked by comparing the session this call started
            // with against the store's current one, which may have changed meanwhile.
            selectRotatedToken(session, tokenStore.currentAuthSession(), serverUrl, deviceId)
        }
    }

    fun createApi(
        serverUrl: String,
        accessToken: String? = null,
        deviceProof: String? = null,
        session: SessionHolder,
    ): PritaBexApi {
        val builder = OkHttpClient.Builder()
        // Redirects are refused for both plain and TLS hops, so a 3xx reply comes back as a
        // response instead of being followed elsewhere.
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        // The operation interceptor is added first, so it sees each request before the auth-header
        // interceptor, which is present only when an access token is given.
        builder.addInterceptor(OnboardingOperationInterceptor(this, session))
        if (accessToken != null) {
            builder.addInterceptor(AuthHeaderInterceptor(accessToken, deviceProof))
        }
        val client = builder.build()
        // Retrofit needs a base URL that ends in a slash, hence the appended one.
        return Retrofit.Builder().baseUrl("$serverUrl/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)
    }

    fun cancelSignIn() {
        // The job reference is read under the store's lock; with no job, nothing happens.
        tokenStore.runLocked { signInJob }?.cancel()
    }

    fun sendEmailCode() {
        // A running request blocks a second send.
        if (_uiState.value.isLoading) return
        clearErrors()
        val value = _uiState.value
        val email = value.email.trim()
        // Only a non-blank address containing @ is accepted: a@b passes, ab does not.
        if (email.isBlank() || !email.contains('@')) {
            _uiState.value = value.copy(error = appContext.getString(R.string.signin_error_invalid_email))
            return
        }
        if (isServerAllowed()) {
            val serverUrl = resolveServerUrl()
            // Each send begins a new store operation, makes it the link operation and drops any
            // earlier deep-link callback.
            val session = tokenStore.beginOperation()
            linkSession = session
            pendingCallback = null
            // codeSent is reset while the request runs, so onContinue keeps sending rather than
            // verifying.
            _uiState.value = value.copy(isLoading = true, codeSent = false, error = null)
            // The job is created lazily, started at once and kept in signInJob so cancelSignIn can
            // reach it.
            signInJob = viewModelScope.launch(
                start = CoroutineStart.LAZY,
                block = EmailStartCoroutine(this, serverUrl, session, email),
            ).also { it.start() }
        }
    }

    /**
     * Stores the e-mail first, then verifies when a code was already sent and otherwise asks for
     * one; both paths return early while loading.
     */
    fun onContinue(email: String) {
        if (_uiState.value.isLoading) return
        setEmail(email)
        if (_uiState.value.codeSent) {
            verifyCode()
            return
        }
        sendEmailCode()
    }

    /**
     * Starts the verify for a typed code or a deep link: a new operation becomes attemptSession,
     * the device id is chosen, then the job is launched with both the adjusted and the original
     * request.
     */
    fun verify(request: EmailVerifyRequest, callback: ParsedAuthLink?, keyPair: Pair<String, String>) {
        clearErrors()
        if (!isServerAllowed()) return
        val serverUrl = resolveServerUrl()
        val session = tokenStore.beginOperation()
        attemptSession = session
        retryCallback = callback
        val stored = session.session
        val storedServerUrl = stored.serverUrl
        // Servers are compared with trailing slashes removed, so a stored URL that differs only by
        // a final slash counts as the same server.
        val sameServer = storedServerUrl?.trimEnd('/') == serverUrl.trimEnd('/')
        val device = request.device
        // A session stored for another server gets a fresh device id here.
        val deviceId = if (!sameServer && !storedServerUrl.isNullOrBlank()) {
            UUID.randomUUID().toString().replace("-", "")
        } else {
            // On the same server, or with no stored server, the stored device id wins over the one
            // in the request.
            stored.deviceId ?: request.device.deviceId
        }
        val verifyRequest = request.copy(device = device.copy(deviceId = deviceId))
        // Loading is set before launch, so verifyCode and onContinue ignore further taps while it
        // runs.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        _busy.value = true
        signInJob = viewModelScope.launch(
            start = CoroutineStart.LAZY,
            block = EmailVerifySignIn(this, serverUrl, verifyRequest, session, keyPair, request, callback),
        ).also { it.start() }
    }

    /**
     * Overload without arguments: true whenever the store holds any valid session.
     */
    fun isSessionUsable(): Boolean = tokenStore.validSession() != null

    /** The sign-in attempt under way, or a new one when none is. */
    fun onboardingOperation(): SessionHolder =
        attemptSession ?: linkSession ?: tokenStore.beginOperation().also { linkSession = it }

    /** Signs in with an auth deep link (id and secret instead of an e-mail code). */
    fun applyDeepLink(link: ParsedAuthLink, operation: SessionHolder) {
        // A link arriving for an operation that is no longer current is ignored.
        if (!tokenStore.isOperationCurrent(operation)) return
        // A server named by the link replaces the in-memory server, so resolveServerUrl and the
        // following verify use it.
        link.serverUrl?.let { serverUrl = it.trimEnd('/') }
        // No verify is started if the device key cannot be loaded or made; the error is already in
        // the form.
        createDeviceKey().onSuccess { keyPair ->
            verify(EmailVerifyRequest(authId = link.authId, secret = link.secret, device = buildDeviceInfo()), link, keyPair)
        }
    }

    fun rebindEmailHint(hint: String?) {
        // A hint fills the e-mail only when the field is empty, so typed input is left as it is.
        if (!hint.isNullOrBlank() && _uiState.value.email.isBlank()) setEmail(hint)
    }

    /** A sign-in code shown by another device: the form now asks for the account e-mail. */
    fun usePairingCode(code: String) {
        // Sets codeSent so onContinue goes straight to verifyCode, and clears attemptEnded and the
        // error for the new attempt.
        cancelSignIn()
        _uiState.value = _uiState.value.copy(
            code = code,
            codeSent = true,
            codeFromAnotherDevice = true,
            status = appContext.getString(R.string.signin_status_enter_account_email),
            error = null,
            attemptEnded = false,
        )
    }

    /** The code typed in the code field, submitted: it becomes the form's code and is verified. */
    fun submit(code: String) {
        updateCode(code)
        verifyCode()
    }

    fun verifyCode() {
        if (_uiState.value.isLoading) return
        val value = _uiState.value
        val code = value.code.trim()
        // The trimmed code must be exactly six digits: " 123456 " passes, while "12345a" fails
        // with the six-digit error before the e-mail is checked.
        if (code.length == 6 && code.all { it.isDigit() }) {
            val email = value.email.trim()
            // Same e-mail test as sendEmailCode; on failure the form asks for the account e-mail
            // instead.
            if (!email.isBlank() && email.contains('@')) {
                createDeviceKey().onSuccess { keyPair ->
                    verify(EmailVerifyRequest(email, code, device = buildDeviceInfo()), null, keyPair)
                }
                return
            }
            _uiState.value = value.copy(error = appContext.getString(R.string.signin_error_enter_account_email))
            return
        }
        _uiState.value = value.copy(error = appContext.getString(R.string.signin_error_enter_6digit_code))
    }

}

/** The auth link when it names no server or a permitted one; null otherwise. */
internal fun SessionHolder.safeDeepLinkOrNull(link: ParsedAuthLink?): ParsedAuthLink? =
    link?.takeIf { it.serverUrl == null || SecureUrls.isSecureUrl(it.serverUrl) }
