/*
 * Reports share-link handoff failures to Sentry: instance maps the two failure states to fixed
 * action names, and every other state returns without reporting.
 */
package app.ui.files

import com.pritabex.app.data.api.ErrorReportAction

internal object ShareLinkFailureReporter {
    val instance: (ShareLinkHandoffState) -> Unit = ::captureShareLinkHandoffFailure

    private fun captureShareLinkHandoffFailure(status: ShareLinkHandoffState) {
        val action = when (status) {
            ShareLinkHandoffState.ShareSheetLaunchFailed -> "share_link_share_sheet_launch_failed"
            ShareLinkHandoffState.CopyFailed -> "share_link_copy_failed"
            else -> null
        } ?: return

        io.sentry.Sentry.withScope(ErrorReportAction(action, 19))
    }
}
