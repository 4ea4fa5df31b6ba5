/*
 * Turns counts of sent and failed shares into a user message: all sent, partly sent, or all
 * failed, with single-item strings when the count is one.
 */
package app.transfer

import android.content.Context
import com.pritabex.app.R

internal data class ShareUploadOutcome(val sent: Int, val failed: Int) {
    val isAllSent: Boolean get() = sent > 0 && failed == 0

    fun toMessage(context: Context): String = when {
        isAllSent && sent == 1 -> context.getString(R.string.share_outcome_sent_one)
        isAllSent -> context.getString(R.string.share_outcome_sent_n, sent)
        sent > 0 -> context.getString(R.string.share_outcome_partial, sent, failed)
        // With both counts zero, the plural failure message is used with 0.
        failed == 1 -> context.getString(R.string.share_outcome_failed_one)
        else -> context.getString(R.string.share_outcome_failed_n, failed)
    }
}
