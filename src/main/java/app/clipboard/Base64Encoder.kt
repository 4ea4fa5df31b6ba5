package app.clipboard

import android.content.Context
import app.auth.ErrorMessages
import com.pritabex.app.data.repository.RepositoryFailure

/** Clipboard-screen helpers (`app.transfer.DeferredAction` kind 4). */
object Base64Encoder {
    /** The text a failed contact-clipboard call shows, as the other screens word errors. */
    fun describeError(context: Context, failure: RepositoryFailure): String =
        ErrorMessages.throwableErrorMessage(context, failure, "contact_clipboard")
}
