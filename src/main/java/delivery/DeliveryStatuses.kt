package delivery

import com.pritabex.app.data.repository.ClipboardRecipientDelivery
import com.pritabex.app.data.repository.DeliveryStatus

object DeliveryStatuses {
    /** Delivered when every recipient is; else Pending while any still is, then Unconfirmed, then Failed. */
    fun aggregate(rows: List<ClipboardRecipientDelivery>): DeliveryStatus =
        when {
            rows.isEmpty() -> DeliveryStatus.Failed
            rows.all { it.state == DeliveryStatus.Delivered } -> DeliveryStatus.Delivered
            rows.any { it.state == DeliveryStatus.Pending } -> DeliveryStatus.Pending
            rows.any { it.state == DeliveryStatus.Unconfirmed } -> DeliveryStatus.Unconfirmed
            else -> DeliveryStatus.Failed
        }
}
