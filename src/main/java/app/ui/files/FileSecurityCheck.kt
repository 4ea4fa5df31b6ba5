/*
 * Turns a failed own-file security check into Files screen state. It logs the exception class and,
 * when asked, reports a reason to Sentry. It then decides whether the setup request stays pending
 * for key review and which message to show. The failure's message text drives every branch.
 */
package app.ui.files

import android.util.Log
import androidx.lifecycle.ViewModel
import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.repository.IllegalStateMessageException
import model.SecuritySetupRequest

/**
 * Deferred Files actions:
 * - kind 0 handles a failed own-file security check and shows the matching message;
 * - kind 1 starts a transfer for one file item once its key and remote id are known.
 */
class FilesDeferredAction private constructor(
    private val kind: Int,
    private val subject: Any?,
    private val viewModel: ViewModel,
    private val extra: Any?,
    private val flag: Boolean,
) : () -> Unit {

    /**
     * This is the only public constructor, and it fixes kind to 0, so invoke takes the
     * security-check branch.
     */
    constructor(
        failure: Exception,
        viewModel: FilesViewModel,
        request: SecuritySetupRequest,
        reportFailure: Boolean,
    ) : this(0, failure, viewModel, request, reportFailure)

    override fun invoke() {
        when (kind) {
            0 -> {
                val failure = subject as Exception
                val filesViewModel = viewModel as FilesViewModel
                val request = extra as SecuritySetupRequest
                val reportFailure = flag
                // Only an IllegalStateMessageException lends its text to the branches below; for
                // any other exception type, message is null.
                val message = (failure as? IllegalStateMessageException)?.message
                try {
                    // The try keeps a RuntimeException from the log call from stopping the rest of
                    // the handler.
                    Log.w("PritaBexFiles", "contact files setup check failed: ${failure.javaClass.name}")
                } catch (e: RuntimeException) {
                }
                if (reportFailure) {
                    // The exact discard-failed text gets its own tag, any other message reports as
                    // refused, and no message reports the exception's simple class name; for
                    // example, an IOException reports as IOException.
                    val reportReason = when {
                        message == KEYS_DISCARD_FAILED -> "discard_failed"
                        message != null -> "refused"
                        else -> failure.javaClass.simpleName
                    }
                    try {
                        io.sentry.Sentry.withScope(ErrorReportAction(reportReason, 17))
                    } catch (e: Exception) {
                    }
                }
                // Only these two outcomes keep the request around so the user can act on the keys.
                val reviewOffered = message == KEYS_DIFFER || message == KEYS_DISCARD_FAILED
                // Setting null on every other outcome drops any request left pending by an earlier
                // failure.
                filesViewModel.pendingSetupRequest = if (reviewOffered) request else null
                filesViewModel.ownKeysReviewOffered.value = reviewOffered
                // The two exact texts are checked first, then the two contains checks match longer
                // messages; a null message falls back to the check-failed string, and any other
                // message is shown as is.
                val text = when {
                    message == KEYS_DIFFER ->
                        filesViewModel.appContext.getString(R.string.files_own_security_keys_differ)
                    message == KEYS_DISCARD_FAILED ->
                        filesViewModel.appContext.getString(R.string.files_own_keys_replace_failed)
                    message != null && message.contains("Existing file keys need review") ->
                        filesViewModel.appContext.getString(R.string.files_own_security_rekey_needed)
                    message != null && message.contains("File security could not be checked") ->
                        filesViewModel.appContext.getString(R.string.files_own_security_check_failed)
                    message == null ->
                        filesViewModel.appContext.getString(R.string.files_own_security_check_failed)
                    else -> message
                }
                // The third argument is true exactly when no report was sent.
                val reason = if (message == null) failure.javaClass.simpleName else "refused"
                filesViewModel.showOwnSecurityProblem(text, reason, !reportFailure)
            }
        }
    }

    /**
     * Both constants are compared with ==, so a message must match them character for character.
     */
    private companion object {
        const val KEYS_DIFFER =
            "Existing file keys differ. Review them on the device that holds them."
        const val KEYS_DISCARD_FAILED =
            "This phone's old file keys could not be removed. Retry Replace keys on this phone."
    }
}
