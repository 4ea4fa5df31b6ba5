/*
 * Sends pasted clipboard content to the recipients in items, waits for delivery, and reports the
 * outcome in one toast before closing the paste activity. run reads the clip as rich text or PNG
 * bytes and publishes it through the activity's clipboard repository. It then polls delivery
 * status for the returned event id. deliveryFlag is set only on the rich-text path and later
 * decides which fidelity notices apply.
 */
package app.transfer

import android.content.ClipData
import android.widget.Toast
import app.auth.ClipboardOps
import app.auth.PngImage
import app.auth.readClipPayload
import app.auth.RichText
import app.delivery.markedUnconfirmed
import app.delivery.plainTextFallbackUsed
import com.pritabex.app.R
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.service.PasteToPritaBexActivity

internal class PasteClipboardTask(
    private val activity: PasteToPritaBexActivity,
    private val data: ClipData,
    private val items: ArrayList<String>,
) {
    /**
     * Whether the sent bundle held rich text; stays false for PNG content and format failures.
     */
    private var deliveryFlag = false

    // Interval between delivery checks, in milliseconds.
    private companion object { const val QUERY_INTERVAL_MS = 500L }

    suspend fun run() {
        // Publish the clipboard content either as a rich bundle or as a PNG image.
        val stored = try {
            when (val outbound = ClipboardOps.readClipPayload(activity, data)) {
                is RichText -> outbound.bundle.use { bundle ->
                    deliveryFlag = bundle.hasRichText()
                    activity.clipboardRepository.publishRichBundle(bundle, items, null)
                }
                is PngImage -> try {
                    activity.clipboardRepository.sendEncrypted(
                        "image/png",
                        outbound.pngBytes,
                        items,
                        null,
                        null,
                    )
                } finally {
                    // Zeroes the image bytes whether sending returns or throws.
                    outbound.pngBytes.fill(0)
                }
            }
        } catch (e: IllegalArgumentException) {
            // The clipboard content could not be formatted for sending.
            Toast.makeText(activity.applicationContext, R.string.paste_format_failed, Toast.LENGTH_SHORT).show()
            null
        }
        // Waiting is skipped when nothing was stored, which leaves delivery null.
        val delivery = stored?.let {
            // The cast to Long throws ClassCastException if stored holds another type; attempts
            // and pollMs are passed through unchanged.
            activity.clipboardRepository.awaitDeliveries(
                eventId = it as Long,
                recipients = items,
                attempts = 11,
                pollMs = QUERY_INTERVAL_MS,
            )
        }
        // A null delivery or any status other than the three listed falls through to the failure
        // text.
        val message = when {
            stored == null -> "Could not send — check your connection"
            delivery?.status == DeliveryStatus.Delivered -> "Sent to your devices"
            delivery?.status == DeliveryStatus.Pending -> "Sent — delivery is still pending"
            delivery?.status == DeliveryStatus.Unconfirmed -> "Sent — delivery could not be confirmed"
            else -> "Delivery failed — retry from PritaBex"
        }
        // Fidelity notes apply only to Delivered results; rows showing both plain-text fallback
        // and an unconfirmed format produce the combined string.
        val fidelityNotice = delivery
            ?.takeIf { it.status == DeliveryStatus.Delivered }
            ?.let {
                val rendered = it.rows.plainTextFallbackUsed(deliveryFlag)
                val degraded = it.rows.markedUnconfirmed(deliveryFlag)
                when {
                    rendered && degraded -> activity.getString(R.string.clipboard_plain_fallback_and_unconfirmed_sent)
                    rendered -> activity.getString(R.string.clipboard_plain_fallback_sent)
                    degraded -> activity.getString(R.string.clipboard_format_unconfirmed_sent)
                    else -> null
                }
            }
        // A fidelity notice goes on its own line below the status and switches the toast to
        // LENGTH_LONG.
        Toast.makeText(
            activity.applicationContext,
            listOfNotNull(message, fidelityNotice).joinToString("\n"),
            if (fidelityNotice == null) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
        ).show()
        // Closes the activity after the toast, including when formatting failed and nothing was
        // sent.
        activity.finish()
    }
}
