/*
 * Completes an email verification by saving the server's tokens for this device and starting a
 * fresh operation in the token store. It is a plain callback that takes every value it needs at
 * construction, from the verify request, the verify response and the caller. clientId is saved as
 * the server URL, and pendingSession is saved as the folder id.
 */
package app.join

import app.auth.ParsedAuthLink
import com.posthog.PostHog
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse

// Stores the verified session, resets the pending link state and
// identifies the device and account for analytics.
internal class EmailVerifiedCallback(
    private val viewModel: SignInViewModel,
    private val clientId: String,
    private val deviceId: String,
    private val emailVerifyRequest: EmailVerifyRequest,
    private val emailVerifyResponse: EmailVerifyResponse,
    private val pendingSession: String,
    private val signedInUser: ParsedAuthLink?,
    private val accountId: String,
) : () -> Unit {

    override fun invoke() {
        val tokenStore = viewModel.tokenStore
        tokenStore.saveSession(
            serverUrl = clientId,
            deviceId = deviceId,
            deviceName = emailVerifyRequest.device.deviceName,
            userId = emailVerifyResponse.userId,
            accessToken = emailVerifyResponse.accessToken,
            refreshToken = emailVerifyResponse.refreshToken,
            folderId = pendingSession,
            email = emailVerifyRequest.email,
            emailVerified = true,
        )
        // The parsed link becomes retryCallback, while the link session and pending callback from
        // the email step are cleared.
        viewModel.retryCallback = signedInUser
        viewModel.linkSession = null
        viewModel.pendingCallback = null
        // The new operation handle from the token store becomes the attempt session and the busy
        // flag is raised, both after the session is saved.
        viewModel.attemptSession = tokenStore.beginOperation()
        viewModel._busy.value = true
        // A prefix is added only when it is missing. deviceId "1234" becomes "dev_1234", while
        // "dev_1234" stays as it is. accountId is handled the same way with "acc_".
        PostHog.identify(distinctId = if (deviceId.startsWith("dev_")) deviceId else "dev_${deviceId}", userProperties = mapOf(
            "platform" to "android",
            "account_id" to if (accountId.startsWith("acc_")) accountId else "acc_${accountId}",
        ))
        PostHog.capture("funnel_step", properties = mapOf("step" to "email_verified"))
    }
}
