/*
 * Sends the email-start request for sign-in and writes the outcome into the view model's UI state.
 * It runs as a suspend function value that takes the CoroutineScope it was launched in, so it can
 * compare its own Job with the view model's stored sign-in job. The SessionHolder ties the API
 * call and the operation checks to this one attempt, so a newer attempt started meanwhile keeps
 * its own fields.
 */
package app.join

import app.auth.ErrorMessages
import app.auth.SessionHolder
import com.posthog.PostHog
import com.pritabex.app.R
import com.pritabex.app.data.model.EmailStartRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class EmailStartCoroutine(
    private val viewModel: SignInViewModel,
    private val serverUrl: String,
    private val job: SessionHolder,
    private val email: String,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Reads the context, token store and state flow once from the view model. Every UI update is a
     * copy of the current state, so any field not named keeps its value.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val app = viewModel.appContext
        val tokenStore = viewModel.tokenStore
        val _state = viewModel._uiState
        try {
            val api = viewModel.createApi(serverUrl, session = job)
            val response = api.emailStart(EmailStartRequest(email))
            // Runs after the response arrives and before any state is written, with the same
            // holder the API was created with.
            tokenStore.requireOperation(job)
            if (response.isSuccessful || response.code() == 202) {
                PostHog.capture("funnel_step", properties = mapOf("step" to "email_start_submitted"))
                // On success the entered code is reset to an empty string, and the form now asks
                // for the code.
                _state.value = _state.value.copy(
                    isLoading = false,
                    status = app.getString(R.string.signin_status_code_emailed, email),
                    code = "",
                    codeSent = true,
                    codeFromAnotherDevice = false,
                )
            } else {
                // A non-success code becomes a message built from the status code and the raw
                // error body text. isLoading is cleared, but codeSent and code are left unchanged.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = viewModel.errorMessage(response.code(), response.errorBody()?.string()),
                )
            }
        } catch (e: Exception) {
            // A failure is shown only while this attempt is still the current operation, so an
            // exception from a superseded attempt does not overwrite newer state.
            if (tokenStore.isOperationCurrent(job)) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = ErrorMessages.throwableErrorMessage(app, e, "signin"),
                )
            }
        } finally {
            // Release the session and job only if they still belong to this attempt.
            if (viewModel.linkSession === job) {
                viewModel.linkSession = null
                viewModel.pendingCallback = null
            }
            // Compares by identity with the Job in this coroutine's context, which is the Job the
            // scope passed to invoke is running.
            if (viewModel.signInJob === scope.coroutineContext[Job]) {
                viewModel.signInJob = null
            }
        }
    }

}
