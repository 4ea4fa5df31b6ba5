/*
 * Sends a sign-in folder failure message to Sentry through ErrorReportAction.
 */
package app.join

import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.Sentry

fun reportSignInFolderFailure(message: String) {
    Sentry.withScope(ErrorReportAction(message, 21))
}
