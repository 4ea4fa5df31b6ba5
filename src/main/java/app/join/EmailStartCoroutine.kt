package app.join

import app.analytics.api.Analytics
import app.auth.ErrorMessages
import app.auth.SessionHolder
import app.clipboard.crypto.logWithDefaults
import com.pritabex.app.R
import com.pritabex.app.data.model.EmailStartRequest
import coroutines.CoroutineScopeHolder
import coroutines.JobKey

internal class EmailStartCoroutine(
    private val viewModel: SignInViewModel,
    private val serverUrl: String,
    private val job: SessionHolder,
    private val email: String,
) {

    suspend fun run(scope: CoroutineScopeHolder) {
        val app = viewModel.appContext
        val tokenStore = viewModel.tokenStore
        val _state = viewModel.mutableState
        try {
            val api = viewModel.createApi(serverUrl, session = job)
            val response = api.emailStart(EmailStartRequest(email))
            // Runs after the response arrives and before any state write, so this attempt's
            // session is checked before the result is shown.
            tokenStore.requireOperation(job)
            if (response.isSuccessful || response.code() == 202) {
                logWithDefaults(Analytics.tracker, "funnel_step", null, mapOf("step" to "email_start_submitted"))
                // On success the entered code is reset to an empty string, while errors below set
                // it to null.
                _state.value = _state.value.copy(
                    status = app.getString(R.string.signin_status_code_emailed, email),
                    code = "",
                    email = null,
                    codeSent = false,
                    codeFromAnotherDevice = false,
                )
            } else {
                _state.value = _state.value.copy(
                    error = viewModel.errorMessage(response.code(), response.errorBody()?.string()),
                    code = null,
                )
            }
        } catch (e: Exception) {
            // Failures are shown only while this attempt is still the current operation.
            if (tokenStore.isOperationCurrent(job)) {
                _state.value = _state.value.copy(
                    error = ErrorMessages.throwableErrorMessage(app, e, "signin"),
                    code = null,
                )
            }
        } finally {
            // Release the session and job only if they still belong to this attempt.
            if (viewModel.linkSession === job) {
                viewModel.linkSession = null
                viewModel.pendingCallback = null
            }
            // Compares with this coroutine's own job, so a newer sign-in job started meanwhile is
            // left in place.
            if (viewModel.signInJob === scope.coroutineContext[JobKey]) {
                viewModel.signInJob = null
            }
        }
    }

}
