/*
 * Sends the emailed deletion code for one captured session and turns the reply into either local
 * cleanup or an error in the settings state. A 204 hands over to the view model's performSync. Any
 * other status clears deleteLoading and sets deleteError. An exception is reported to Sentry, and
 * its message depends on how far the job got.
 */
package app.settings

import android.content.Context
import app.auth.AuthSessionSnapshot
import app.auth.ErrorMessages.throwableErrorMessage
import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.model.AccountDeleteConfirmRequest
import io.sentry.Sentry
import java.util.concurrent.CancellationException

internal class AccountDeleteConfirmJob(
    private val model: SettingsViewModel,
    private val session: AuthSessionSnapshot,
    private val email: String,
    private val code: String,
    private val context: Context,
) {
    suspend fun run() {
        val appContext = model.appContext
        val store = model.tokenStore
        val state = model.state
        // Set to true just before cleanup starts, so a later exception is shown as a cleanup
        // failure rather than as a request error.
        var sawLocalCleanupStage = false
        try {
            store.requireCurrentAuthSession(session)
            val response = model.api.confirmAccountDeletion(
                AccountDeleteConfirmRequest(email, code),
                session,
            )
            // The session is checked again after the request, since the call suspends and the
            // session may have changed while it was in flight.
            store.requireCurrentAuthSession(session)
            when (response.code()) {
            204 -> {
                sawLocalCleanupStage = true
                // Local cleanup runs only after the server confirmed the deletion with 204.
                model.performSync(
                    session,
                    context,
                    SettingsClickAction(model, 20),
                )
            }

            400 -> {
                state.value = state.value.copy(
                    deleteError = "Invalid code. Please check your email and try again.",
                    deleteLoading = false,
                )
            }

            else -> {
                state.value = state.value.copy(
                    deleteError = "Confirmation failed (${response.code()})",
                    deleteLoading = false,
                )
            }
        }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an error message.
            throw e
        } catch (e: Exception) {
            // When no valid session is left, the exception is dropped without being reported or
            // written to the state.
            if (model.validSession() == null) return
            Sentry.withScope(ErrorReportAction("settings_delete_confirm", 13))
            state.value = state.value.copy(
                deleteError = if (sawLocalCleanupStage) {
                    appContext.getString(R.string.settings_cleanup_failed)
                } else {
                    throwableErrorMessage(appContext, e, "settings")
                },
                deleteLoading = false,
            )
        }
    }
}
