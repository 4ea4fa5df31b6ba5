package app.join

import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.k4_2

/**
 * Passes the message to ErrorReportAction and returns nothing.
 */
fun reportSignInFolderFailure(message: String) {
    k4_2.i(ErrorReportAction(message, 21))
}
