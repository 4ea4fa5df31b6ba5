/*
 * Builds the devices screen body as a column with a title header, a card for the first pending
 * join request, a scroll-edge divider and the device list inside a pull-to-refresh box. One list
 * state is created here and shared by the divider's derived state and DevicesRefreshContent, so
 * both follow the same scroll position. Tapping the request card writes that request into
 * selectedRequest, which the caller owns.
 */
package app.ui.compose

import app.trust.CaseFunction0
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexScreenHeader
import app.ui.theme.Spacing
import com.pritabex.app.R
import com.pritabex.app.data.model.PendingJoinRequest

/** Body of the devices screen scaffold: header, first pending join request and the refreshable device list. */
class DevicesScreenContent(
    val viewModel: DeviceViewModel,
    val pendingRequests: State<*>,
    val selectedRequest: MutableState<*>,
    val isRefreshing: State<*>,
    val devices: State<*>,
    val forwarding: State<*>,
) {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding).testTag("screen_devices")) {
            PritaBexScreenHeader(
                stringResource(R.string.devices_title),
                Modifier.padding(Spacing.screenHorizontal, Spacing.screenVertical),
                stringResource(R.string.devices_subtitle),
            )
            val pendingJoinRequestFirstOrNull = (pendingRequests.value as List<*>).firstOrNull() as PendingJoinRequest?
            if (pendingJoinRequestFirstOrNull != null) {
                // This is the number of pending requests beyond the one shown; for example, three
                // pending gives 2.
                val size = (pendingRequests.value as List<*>).size - 1
                // Keyed on the request, so the click lambda is rebuilt only when the first request
                // changes. The unchecked cast requires selectedRequest to accept a
                // PendingJoinRequest or null.
                val onRequestClick = remember(pendingJoinRequestFirstOrNull) {
                    { @Suppress("UNCHECKED_CAST") (selectedRequest as MutableState<PendingJoinRequest?>).value = pendingJoinRequestFirstOrNull }
                }
                DeviceCards.PendingRequest(pendingJoinRequestFirstOrNull, size, onRequestClick)
            }
            val listState = rememberLazyListState()
            // remember keeps one derived state across recompositions. derivedStateOf recomputes it
            // only when states read by ListScrollStateLambda change, and the value must be a
            // Boolean for the next line's cast.
            val scrollEdgeState = remember { derivedStateOf(ListScrollStateLambda(listState, 0)) }
            PritaBexHeaderScrollEdgeDivider(scrollEdgeState.value as Boolean, Modifier.testTag("devices_header_scroll_edge"))
            // isRefreshing must hold a Boolean, and the refresh callback is remembered per view
            // model instance.
            PullToRefreshBox(
                isRefreshing.value as Boolean,
                remember(viewModel) { CaseFunction0(viewModel, 18) } as () -> Unit,
                Modifier.fillMaxSize().weight(1f),
            ) {
                DevicesRefreshContent(listState, devices, isRefreshing, forwarding, viewModel)()
            }
        }
    }
}
