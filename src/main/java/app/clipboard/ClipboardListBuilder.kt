/*
 * Fills a lazy list with the clipboard screen's rows. Because it is a function from LazyListScope,
 * it can be passed wherever a list content lambda is expected, and it emits items in a fixed
 * order. The status rows (send issue, image preparation, paused polling, offers) and the pending
 * clipboard appear only online. The history-health row appears whenever health is not EMPTY, even
 * offline. Last comes one of three history branches: an empty placeholder, a locked header, or the
 * unencrypted recent events. All values are read once, from uiState.value and the constructor,
 * during each invoke call.
 */
package app.clipboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent

internal class ClipboardListBuilder(
    private val offline: Boolean,
    private val health: ClipboardHistoryHealth,
    private val latestResponse: ClipboardLatestResponse?,
    private val recentEvents: List<ClipboardRecentEvent>,
    private val lockedCount: Int,
    private val uiState: State<ClipboardUiState>,
    private val actions: ClipboardViewModel,
    private val context: Context,
    private val expanded: MutableState<OwnedClipboardItem?>,
    private val onPaste: (OwnedClipboardItem) -> Unit,
    private val onDelete: (OwnedClipboardItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            val state = uiState.value
            val sendIssue = state.sendIssue
            if (!offline && sendIssue != null) {
                // Fixed string keys let the list keep each row's state and scroll position as the
                // rows around it appear or vanish.
                item(key = "send_issue") {
                    RecentClipboardItem(sendIssue, actions)
                }
            }
            if (!offline && state.isPreparingImage) {
                item(key = "preparing", content = ButtonLambdas.lambdaF)
            }
            if (!offline && state.pollPaused) {
                item(key = "poll_paused", content = ButtonLambdas.lambdaH)
            }
            if (!offline) {
                item(key = "offers") {
                    RecentClipboardItem2(actions, context, uiState)
                }
            }
            if (health != ClipboardHistoryHealth.EMPTY) {
                item(key = "history_health") {
                    DetailState(health)
                }
            }
            val account = state.accountOwner
            if (!offline && latestResponse != null && account != null) {
                item(key = "pending_clipboard") {
                    ClipboardItemContent(latestResponse, context, actions, account, uiState)
                }
            }
            // Counts only the offers that ClipboardViewModel.isOfferVisible accepts, given the
            // pending-ack, apply-unknown and dismissed id sets, so hidden offers do not keep the
            // empty placeholder away.
            val visibleContactOfferCount = state.contactClipboardOffers.count { offer ->
                ClipboardViewModel.isOfferVisible(
                    state = offer.state,
                    offerId = offer.offerId,
                    pendingAckOfferIds = state.pendingContactAckOfferIds,
                    applyUnknownOfferIds = state.contactApplyUnknownOfferIds,
                    dismissedOfferIds = state.dismissedContactClipboardOfferIds,
                )
            }
            val secureShareImportCount = state.secureShareImports.size
            val recent = recentEvents
            // Offline, an empty recent list always gives the placeholder. Online, it also needs no
            // visible offers, no secure-share imports and no pending response. Example: online, no
            // recent events and one visible offer, so neither of the first two branches matches
            // and the else branch emits no rows.
            if (
                recent.isEmpty() &&
                (offline || visibleContactOfferCount == 0 && secureShareImportCount == 0 && latestResponse == null)
            ) {
                item(key = "empty_history") {
                    EmptyClipboardContent(offline)
                }
            } else if (recent.isNotEmpty() && lockedCount == recent.size) {
                item(key = "locked_history") {
                    with(ClipboardLockedHeader(recent, health, uiState)) { Content() }
                }
            } else {
                // Encrypted events are dropped. Lazy list keys must be unique, so recentEvents
                // must not hold two unencrypted events with the same id.
                val rows = recent.filterNot(ClipboardRecentEvent::encrypted)
                items(rows, key = { event -> event.id }) { event ->
                    ClipboardRecentItemContent(event, offline, actions, expanded, onPaste, onDelete, uiState)
                }
            }
        }
    }
}
