package app.ui.files

import app.auth.ErrorMessages
import com.pritabex.app.R
import app.trust.ApiError

/** Asks the user to fix their own keys after a failed security check, keyed by the error code. */
internal fun FilesViewModel.onOwnSecurityCheckFailed(error: Throwable) {
    val code = (error as? ApiError)?.code
    // Device approval reuses the contact-side message; any other code, or an error that is not an
    // ApiError, asks for a rekey.
    val message = if (code == "manual_e2e_device_approval_required") {
        appContext.getString(R.string.files_contact_security_device_approval_needed)
    } else {
        appContext.getString(R.string.files_own_security_rekey_needed)
    }
    // The issue key is "enable_" plus the API code, or the exception's simple class name when
    // there is no code.
    showSentryError(message, "enable_" + (code ?: error.javaClass.simpleName), true)
}

internal fun FilesViewModel.onShareLinkCreateFailed(error: Throwable) {
    errorMessage.value = ErrorMessages.throwableErrorMessageOrDefault(
        appContext,
        error,
        "share_link_create",
        R.string.files_link_create_failed,
    )
}

/** Maps a failed contact security check to a user message; key setup problems are also kept as a setup issue. */
internal fun FilesViewModel.onContactSecurityCheckFailed(error: Throwable) {
    val code = (error as? ApiError)?.code
    when (code) {
        "manual_e2e_account_key_approval_required",
        "manual_e2e_local_key_unavailable",
        -> {
            val message = appContext.getString(R.string.files_contact_security_setup_needed)
            // Only key setup codes are kept as setupIssue; other codes set only errorMessage.
            _setupError.value = message
            errorMessage.value = message
        }
        "manual_e2e_device_approval_required" -> {
            errorMessage.value = appContext.getString(R.string.files_contact_security_device_approval_needed)
        }
        else -> {
            errorMessage.value = appContext.getString(R.string.files_contact_security_check_failed)
        }
    }
}
