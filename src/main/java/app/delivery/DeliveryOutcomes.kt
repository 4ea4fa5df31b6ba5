package app.delivery

import com.pritabex.app.data.repository.ClipboardRecipientDelivery

/**
 * What a delivered send's per-device rows say about a formatted (rich) clip, by the same rules
 * the paste-to activity applies ([plainTextFallbackUsed], [markedUnconfirmed]).
 */
object DeliveryOutcomes {
    /** A rich clip that a device applied as plain text only: its formatting was not kept there. */
    fun isRichStored(rows: List<ClipboardRecipientDelivery>, isRich: Boolean): Boolean =
        rows.plainTextFallbackUsed(isRich)

    /** A rich clip delivered to a device that did not report the format it applied it in. */
    fun isHistoryUnavailable(rows: List<ClipboardRecipientDelivery>, isRich: Boolean): Boolean =
        rows.markedUnconfirmed(isRich)
}
