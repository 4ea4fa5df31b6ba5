/*
 * Draws composable content picked by an integer mode from three untyped arguments, which are cast
 * back to their types when invoked. For mode 0, first must be a ShareLinkSummary and second a
 * callback taking it. Third is a String callback. Any other mode draws nothing, and scope is
 * ignored.
 */
package app.ui.files

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.model.ShareLinkSummary

// Mode 0 renders the action row of a share link.
internal class ScreenItemLambda(private val mode: Int, private val first: Any?, private val second: Any?, private val third: Any?) {
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: Any?) {
        when (mode) {
            0 -> {
                // A mismatched argument for the mode fails here with a ClassCastException at
                // composition time.
                val summary = first as ShareLinkSummary
                val onSummaryClick = second as (ShareLinkSummary) -> Unit
                // A null revocation time means the link is still active, so it gets buttons;
                // otherwise only a revoked label shows.
                if (summary.revokedAtUtc == null) {
                    val localShareUrl = summary.localShareUrl
                    if (localShareUrl != null) {
                        // Third is cast only in this branch, so callers may pass anything when no
                        // local URL exists.
                        val onShareUrlClick = third as (String) -> Unit
                        TextButton(onClick = { onShareUrlClick(localShareUrl) }, content = ComposableLambdas.shareUrlButtonContent)
                    }
                    TextButton(onClick = { onSummaryClick(summary) }, content = ComposableLambdas.summaryButtonContent)
                } else {
                    Text(
                        text = stringResource(R.string.files_link_revoked),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
