package app.delivery

import com.pritabex.app.data.repository.ClipboardRecipientDelivery
import com.pritabex.app.data.repository.DeliveryStatus

/**
 * What a delivered send's per-device rows say about a formatted (rich) clip; each device reports
 * the format it applied the clip in ("rich" or "plain"), or none.
 */
object DeliveryOutcomes {
    /** A rich clip that a device applied as plain text only: its formatting was not kept there. */
    fun isRichStored(rows: List<ClipboardRecipientDelivery>, isRich: Boolean): Boolean =
        isRich && rows.any { it.state == DeliveryStatus.Delivered && it.appliedFormat == "plain" }

    /** A rich clip delivered to a device that did not report the format it applied it in. */
    fun isHistoryUnavailable(rows: List<ClipboardRecipientDelivery>, isRich: Boolean): Boolean =
        isRich && rows.any { it.state == DeliveryStatus.Delivered && it.appliedFormat == null }
}
