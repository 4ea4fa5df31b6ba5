/*
 * Turns clipboard actions into a one-argument callback whose behaviour is fixed by the mode given
 * at construction. Mode 0 unpacks an owned clipboard event and passes its fields straight to
 * writeClipboard. The other modes pass the offer to the view model's copyOffer.
 */
package app.clipboard

import android.content.Context
import com.pritabex.app.data.model.ContactClipboardOfferResponse

class ClipboardActionHandler(
    private val mode: Int,
    private val context: Context,
    private val controller: ClipboardViewModel
) : (Any) -> Unit {
    /**
     * This constructor sets mode to 0, so callers using it must pass an OwnedClipboardItem.
     */
    constructor(context: Context, controller: ClipboardViewModel) : this(0, context, controller)

    // mode 0 writes a recent clipboard event; 1 and 2 copy an offer, 2 also acknowledging delivery
    override operator fun invoke(value: Any) {
        when (mode) {
            0 -> {
                // The unchecked cast throws ClassCastException if the value's type does not match
                // the configured mode.
                val item = value as OwnedClipboardItem
                val event = item.item
                writeClipboard(
                    context = context,
                    controller = controller,
                    owner = item.owner,
                    id = event.id,
                    contentType = event.contentType,
                    text = event.text,
                    sanitizedHtml = event.richHtml,
                    payloadBase64 = event.payloadBase64,
                    encrypted = event.encrypted,
                    richFormatExpected = event.isRich,
                    acknowledgeDelivery = false
                )
            }
            1 -> controller.copyOffer(context, value as ContactClipboardOfferResponse, false)
            else -> controller.copyOffer(context, value as ContactClipboardOfferResponse, true)
        }
    }
}
