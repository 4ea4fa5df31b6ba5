/*
 * Runs an e-mail verification sign-in as a suspend function object taking a CoroutineScope,
 * sharing state with SignInViewModel. It refreshes tokens, builds an API client and, when a key
 * pair is given, attaches a device key proof before calling emailVerify. On success it builds a
 * second client with the new access token, resolves a folder id and passes the result to
 * EmailVerifiedCallback through the token store's runIfOperation. Between network steps it calls
 * requireOperation for the same device. At the end it clears the view model's attempt session,
 * retry callback, sign-in job and busy flag, but only those that still belong to this run.
 */
package app.join

import app.auth.ParsedAuthLink
import com.posthog.PostHog
import com.pritabex.app.data.model.EmailVerifyRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

// Verifies the e-mail sign-in, then hands the session for the resolved folder to the token store.
internal class EmailVerifySignIn(
    private val viewModel: SignInViewModel,
    private val serverUrl: String,
    private val request: EmailVerifyRequest,
    private val device: app.auth.SessionHolder,
    private val verifyRequest: Pair<String, String>?,
    private val validatedLink: EmailVerifyRequest,
    private val originalRequest: ParsedAuthLink?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val tokenStore = viewModel.tokenStore
        val uiState = viewModel._uiState
        try {
            val deviceId = request.device.deviceId
            val tokens = viewModel.refreshTokens(serverUrl, deviceId, device)
            // The original device id goes to createApi only when the refresh returned tokens;
            // otherwise both are null.
            val origDeviceId = if (tokens != null) request.device.deviceId else null
            val api = viewModel.createApi(serverUrl, tokens, origDeviceId, device)
            // A proof is made only when verifyRequest is non-null, using a separate client built
            // without tokens or a device id.
            val keyProof = verifyRequest?.let { keyPair ->
                val signInApi = viewModel.createApi(serverUrl, null, null, device)
                app.auth.DeviceKeyProofs.createProof(signInApi, serverUrl, request.device.deviceId, keyPair)
            }
            // When there is no key pair, keyProofPayload is set to null.
            val deviceUpdated = request.device.copy(keyProofPayload = keyProof)
            val requestUpdated = request.copy(device = deviceUpdated)
            val res = api.emailVerify(requestUpdated)
            tokenStore.requireOperation(device)
            if (res.isSuccessful) {
                // A successful response with an empty body throws here, and the catch below
                // reports it as an error.
                val body = res.body()!!
                // If the response has no device, the device id from the request is used.
                val signedInDeviceId = body.device?.deviceId ?: request.device.deviceId
                val userId = body.userId
                val authApi = viewModel.createApi(serverUrl, body.accessToken, signedInDeviceId, device)
                // A null folder id leads to the retry message below instead of completing the
                // sign-in.
                val folderId = ensureFolderId(authApi, ::reportSignInFolderFailure)
                tokenStore.requireOperation(device)
                if (folderId == null) {
                    uiState.value = uiState.value.copy(
                        isLoading = false,
                        error = "Signed in, but no folder is available yet — try again.",
                    )
                } else {
                    tokenStore.runIfOperation(
                        device,
                        EmailVerifiedCallback(
                            viewModel,
                            serverUrl,
                            signedInDeviceId,
                            validatedLink,
                            body,
                            folderId,
                            originalRequest,
                            userId,
                        ),
                    )
                }
            } else {
                // Records the failed verify step before the error is shown.
                PostHog.capture("funnel_step", properties = mapOf("step" to "email_verify_failed"))
                // If there is no error body, errorMessage receives null along with the status
                // code.
                val collectedBody = res.errorBody()?.string()
                uiState.value = uiState.value.copy(
                    isLoading = false,
                    error = viewModel.errorMessage(res.code(), collectedBody),
                )
            }
        } catch (t: Exception) {
            // Only report the failure while this sign-in is still the active operation
            if (tokenStore.isOperationCurrent(device)) {
                uiState.value = uiState.value.copy(
                    isLoading = false,
                    error = app.auth.ErrorMessages.throwableErrorMessage(viewModel.appContext, t, "signin"),
                )
            }
        } finally {
            // Identity checks keep a newer attempt's session and callback from being cleared by
            // this older run.
            if (viewModel.attemptSession === device) {
                viewModel.attemptSession = null
                viewModel.retryCallback = null
            }
            // coroutineContext[Job] is the Job running this call, so only the job that started
            // this verify clears itself.
            if (viewModel.signInJob === coroutineContext[Job]) {
                viewModel.signInJob = null
                // The verify is over (busy since verify started): a saved session now completes
                // the screen.
                viewModel._busy.value = false
            }
        }
    }
}
