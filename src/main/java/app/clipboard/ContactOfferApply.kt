package app.clipboard

import app.auth.Account
import app.trust.ClipboardPolicy
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlin.coroutines.cancellation.CancellationException

/** A contact's offer the user asked to copy ([trust] accepts the contact's key set on first use), for [owner]. */
data class OfferApplyRequest(
    val offer: ContactClipboardOfferResponse,
    val owner: Account,
    val trust: Boolean,
    val policy: ClipboardPolicy = ClipboardPolicy(),
)

/**
 * Runs one apply of a contact's offer: [start], then [accept]. Its result goes to the handler
 * [accepted] gives; a cancellation (a newer offer, or the screen left) to [blocked]'s, which reports
 * how far the write got; any other failure to [failed]'s. [finish] runs last in every case.
 */
internal suspend fun handleContactClipboardOffer(
    start: () -> Unit,
    accept: suspend () -> Any?,
    accepted: () -> (Any?) -> Unit,
    blocked: () -> (Any?) -> Unit,
    failed: () -> (Any?) -> Unit,
    finish: () -> Unit,
) {
    start()
    try {
        val result = accept()
        accepted()(result)
    } catch (e: CancellationException) {
        blocked()(e)
        throw e
    } catch (e: Exception) {
        failed()(e)
    } finally {
        finish()
    }
}
