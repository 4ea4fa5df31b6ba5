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
import com.google.gson.JsonParser
import com.pritabex.app.R
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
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
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@HiltViewModel
class SignInViewModel @Inject constructor(
    @ApplicationContext val appContext: Context,
    val tokenStore: EncryptedSessionStore,
    val deviceKeyStore: DeviceKeyStore,
) : ViewModel() {
    var serverUrl: String? = null

    internal val _uiState = MutableStateFlow(SignInUiState(deviceName = getDeviceDisplayName(appContext)))
    val uiState: StateFlow<SignInUiState> = _uiState
    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    var signInJob: Job? = null

    var pendingCallback: ParsedAuthLink? = null
    var linkSession: AuthSessionSnapshot? = null
    var attemptSession: AuthSessionSnapshot? = null
    var retryCallback: ParsedAuthLink? = null

    fun setEmail(email: String) {
        clearErrors()
        tokenStore.advanceGeneration()
        _uiState.value = _uiState.value.copy(email = email, isLoading = false, error = null)
    }

    fun resolveServerUrl(): String {
        val inMemoryServerUrl = serverUrl
        val persistedServerUrl = tokenStore.serverUrl
        return (SecureUrls.normalizeUrl(inMemoryServerUrl)
            ?: SecureUrls.normalizeUrl(persistedServerUrl)
            ?: "https://service.example")
    }

    fun isServerAllowed(): Boolean {
        if (SecureUrls.isSecureUrl(resolveServerUrl())) return true
        _uiState.value = _uiState.value.copy(error = "The server link is not a permitted endpoint")
        return false
    }

    fun createDeviceKey(): Result<Pair<ByteArray, ByteArray>> = try {
        Result.success(deviceKeyStore.loadVerifiedKeyPair())
    } catch (e: Exception) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = ErrorMessages.throwableErrorMessage(appContext, e, "signin_device_key"),
        )
        Result.failure(e)
    }

    fun buildDeviceInfo(): EmailVerifyDevice {
        val deviceId = tokenStore.getDeviceId() ?: UUID.randomUUID().toString().replace("-", "")
        val deviceName = _uiState.value.deviceName.ifBlank { Build.MODEL }

        return EmailVerifyDevice(
            deviceId,
            deviceName,
            publicKey = deviceKeyStore.getStoredPublicKey(),
            encryptionPublicKey = deviceKeyStore.getStoredPublicKey(),
            supportsE2ee = true,
            supportsLinking = true,
        )
    }

    internal fun errorMessage(code: Int, error: String?): String {
        val fromAnotherDevice = _uiState.value.codeFromAnotherDevice
        return if (code == 401) {
            appContext.getString(R.string.signin_error_prior_owner)
                ?: "This device is linked to another account. Sign in to that account on this device and retry, or use a different device."
        } else {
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
        tokenStore.runLocked {
            val current = readAuthSession()
            writeAuthSession(
                current.copy(
                    lastAuthResponse = "",
                    lastPollResponse = "",
                    resendInfo = "",
                ),
            )
        }
    }

    internal suspend fun refreshAuthSession(
        accessToken: String,
        refreshToken: String,
        snapshot: AuthSessionSnapshot,
    ): AuthSessionSnapshot? {
        val session = snapshot.session
        if (!shouldRefreshSession(accessToken, refreshToken, session)) return null
        val sessionServerUrl = session.serverUrl ?: return null
        return try {
            val api = createApi(sessionServerUrl, null, null, snapshot)
            val response: Response<AuthRefreshResponse> =
                api.refreshToken(AuthRefreshRequest(refreshToken, session.scope!!))
            val body = if (response.isSuccessful) response.body() else null
            sessionAfterRefresh(
                session,
                accessToken,
                refreshToken,
                body,
                tokenStore::updateAuthTokensIfCurrent,
                tokenStore::captureAuthSession,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sessionAfterFailedRefresh(session, tokenStore.currentAuthSession(), accessToken, refreshToken)
        }
    }

    fun createApi(
        serverUrl: String,
        accessToken: String?,
        deviceProof: String?,
        snapshot: AuthSessionSnapshot,
    ): PritaBexApi {
        val builder = OkHttpClient.Builder()
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        builder.addInterceptor(SessionRefreshInterceptor(this, snapshot))
        if (accessToken != null) {
            builder.addInterceptor(AuthHeaderInterceptor(accessToken, deviceProof))
        }
        val client = builder.build()
        return Retrofit.Builder().baseUrl("$serverUrl/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)
    }

    fun cancelSignIn() {
        tokenStore.runLocked { signInJob }?.cancel()
    }

    fun sendEmailCode() {
        if (_uiState.value.isLoading) return
        clearErrors()
        val value = _uiState.value
        val email = value.email.trim()
        if (email.isBlank() || !email.contains('@')) {
            _uiState.value = value.copy(error = appContext.getString(R.string.signin_error_invalid_email))
            return
        }
        if (isServerAllowed()) {
            val serverUrl = resolveServerUrl()
            val session = tokenStore.currentAuthSession()
            attemptSession = session
            retryCallback = null
            _uiState.value = value.copy(isLoading = true, emailSent = false, error = null)
            signInJob = viewModelScope.launch(
                start = CoroutineStart.LAZY,
                block = EmailStartTask(this, serverUrl, session, email),
            ).also { it.start() }
        }
    }

    fun onContinue(email: String) {
        if (_uiState.value.isLoading) return
        setEmail(email)
        if (_uiState.value.awaitingCode) {
            verifyCode()
            return
        }
        sendEmailCode()
    }

    fun verify(request: EmailVerifyRequest, callback: ParsedAuthLink?, keyPair: Pair<ByteArray, ByteArray>) {
        clearErrors()
        if (!isServerAllowed()) return
        val serverUrl = resolveServerUrl()
        val session = tokenStore.currentAuthSession()
        attemptSession = session
        retryCallback = callback
        val stored = session.session
        val storedServerUrl = stored.serverUrl
        val sameServer = storedServerUrl?.trimEnd('/') == serverUrl.trimEnd('/')
        val device = request.device
        // A session stored for another server gets a fresh device id here.
        val deviceId = if (!sameServer && !storedServerUrl.isNullOrBlank()) {
            UUID.randomUUID().toString().replace("-", "")
        } else {
            stored.deviceId ?: request.device.deviceId
        }
        val verifyRequest = request.copy(device = device.copy(deviceId = deviceId))
        _uiState.value = _uiState.value.copy(isLoading = true, error = null, signedIn = false)
        signInJob = viewModelScope.launch(
            start = CoroutineStart.LAZY,
            block = EmailVerifyTask(this, serverUrl, verifyRequest, session, keyPair, request, callback),
        ).also { it.start() }
    }

    fun verifyCode() {
        if (_uiState.value.isLoading) return
        val value = _uiState.value
        val code = value.code.trim()
        if (code.length == 6 && code.all { it.isDigit() }) {
            val email = value.email.trim()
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
