/*
 * Reduces ClipboardUiState after an acknowledgement. Success drops the stale latest entry for
 * offerId, and failure sets a retry notice. Both mark the copy successful, and the format is kept
 * only when it is "rich" or rich is enabled.
 */
package app.clipboard

import kotlin.jvm.functions.Function1

internal class DeliveryStatusUpdate(
    private val ackSent: Boolean,
    private val offerId: Long,
    private val format: String?,
    private val richEnabled: Boolean
) : Function1<ClipboardUiState, ClipboardUiState> {
    override fun invoke(state: ClipboardUiState) = (
        if (ackSent) {
            state.dropStaleLatest(offerId).copy(copySuccess = true)
        } else {
            state.copy(
                errorMessage = "Clipboard delivery confirmation is pending; retrying.",
                copySuccess = true
            )
        }
        ).copy(
        copyAppliedFormat = format?.takeIf { it == "rich" || richEnabled }
    )
}
