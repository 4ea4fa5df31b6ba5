/*
 * Hosts the recent clipboard tab as one full-screen LazyColumn and hands all item building to
 * clipboardScreenHistoryListContent. Padding and listState are used here; every other input is
 * passed through, with relativeTimeListRefresh passed as relativeTimeRefreshKey. The caller owns
 * the scroll state and the expanded flag, so scroll position and expansion are kept outside this
 * function.
 */
package app.clipboard

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.model.ClipboardLatestResponse

@Composable
fun RecentClipboardTabContent(
    padding: PaddingValues,
    listState: LazyListState,
    offlineQueueUnavailableContent: Boolean,
    recentTrustComposeState: State<RecentTrustComposeState>,
    viewModel: ClipboardViewModel,
    context: Context,
    actions: HistorySyncHealthActions,
    latest: ClipboardLatestResponse?,
    relativeTimeListRefresh: Int,
    clipboardDismissedTombstones: List<String>,
    historyListExpanded: MutableState<Boolean>,
    onOpenDetail: (String) -> Unit,
    onSelectedItem: (ClipboardItem) -> Unit,
) {
    // The outer padding is applied and then consumed as window insets, so nested content doesn't
    // pad again for the same insets; the test tag lets UI tests find this list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .testTag("clipboard_history_list"),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // Runs in LazyListScope, so the history rows it adds are composed lazily as they scroll
        // into view.
        clipboardScreenHistoryListContent(
            offlineQueueUnavailableContent = offlineQueueUnavailableContent,
            actions = actions,
            latest = latest,
            clipboardDismissedTombstones = clipboardDismissedTombstones,
            relativeTimeRefreshKey = relativeTimeListRefresh,
            recentTrustComposeState = recentTrustComposeState,
            viewModel = viewModel,
            context = context,
            historyListExpanded = historyListExpanded,
            onOpenDetail = onOpenDetail,
            onSelectedItem = onSelectedItem,
        )
    }
}
