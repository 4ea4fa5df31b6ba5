/*
 * Acknowledges a clipboard offer for an account, wrapping the sendAck call between the view
 * model's startIfCurrent and updateIfCurrent checks. Work stops at whichever check returns false.
 * In mode 0, retryPending runs only after the acknowledgement succeeds. In other modes it runs
 * after any accepted update, whatever sendAck returned.
 */
package app.clipboard

import androidx.compose.animation.core.p_2
import androidx.compose.foundation.pager.f_2
import app.auth.Account

internal suspend fun sendClipboardCoroutine(
    mode: Int,
    controller: ClipboardViewModel,
    host: Account,
    offerId: Long,
    sourceDeviceId: String,
    appliedFormat: String?,
    richFormat: Boolean
) {
    // mode 0 reports the acknowledgement result; other modes ignore it
    if (mode == 0) {
        if (controller.startIfCurrent(host, p_2(20))) {
            val sent = controller.repository.sendAck(offerId, sourceDeviceId, appliedFormat, host)
            if (controller.updateIfCurrent(host, DeliveryStatusUpdate(sent, offerId, appliedFormat, richFormat))) {
                if (sent) {
                    controller.retryPending()
                }
            }
        }
    } else {
        if (controller.startIfCurrent(host, p_2(22))) {
            // The result of sendAck is discarded here, so a failed acknowledgement still leads to
            // the state update and the retry.
            controller.repository.sendAck(offerId, sourceDeviceId, appliedFormat, host)
            if (controller.updateIfCurrent(host, f_2(sourceDeviceId, appliedFormat, richFormat))) {
                controller.retryPending()
            }
        }
    }
}
