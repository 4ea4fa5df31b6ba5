package app.clipboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritabex.app.data.model.ClipboardLatestResponse

/** The recent tab's screen state as RecentClipboardTabContent receives it. */
typealias RecentTrustComposeState = ClipboardUiState

/**
 * The history rows' callbacks: a long-pressed item is handed over through [handedItem], [onRemove]
 * deletes an item from the history and [onCopy] puts it on this phone's clipboard.
 */
class HistorySyncHealthActions(
    val handedItem: MutableState<OwnedClipboardItem?>,
    val onRemove: (OwnedClipboardItem) -> Unit,
    val onCopy: (OwnedClipboardItem) -> Unit,
)

/**
 * The recent tab's list: the send controls, then ClipboardListBuilder's rows (send issue, preparing,
 * paused poll, offers, history health, the pending clip [latest], then the history or its empty or
 * locked state). History items whose id is among [clipboardDismissedTombstones] are left out. The
 * rows are built again when [relativeTimeRefreshKey] changes, so their relative times follow the
 * clock. A tap on a row opens its details through the view model; a long press hands it over
 * through [actions] (the tab passes it on to [onSelectedItem]); [onOpenDetail] and
 * [historyListExpanded] are the tab's, which keeps the detail dialog and the list's expansion.
 */
@Suppress("UNUSED_PARAMETER")
fun LazyListScope.clipboardScreenHistoryListContent(
    offlineQueueUnavailableContent: Boolean,
    actions: HistorySyncHealthActions,
    latest: ClipboardLatestResponse?,
    clipboardDismissedTombstones: List<String>,
    relativeTimeRefreshKey: Int,
    recentTrustComposeState: State<RecentTrustComposeState>,
    viewModel: ClipboardViewModel,
    context: Context,
    historyListExpanded: MutableState<Boolean>,
    onOpenDetail: (String) -> Unit,
    onSelectedItem: (ClipboardItem) -> Unit,
) {
    item(key = "send") { ClipboardTabContent(false, context, viewModel, recentTrustComposeState) }
    val state = recentTrustComposeState.value
    val events = state.recentItems.filterNot { it.id.toString() in clipboardDismissedTombstones }
    ClipboardListBuilder(
        offlineQueueUnavailableContent, state.historyHealth, latest, events, events.count { it.encrypted },
        recentTrustComposeState, viewModel, context, actions.handedItem, actions.onRemove, actions.onCopy,
    ).invoke(this)
}
