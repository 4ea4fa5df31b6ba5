/*
 * Lays out the devices in a full-size lazy column that scrolls by the caller's list state. It
 * emits one DeviceListItemContent row per device, all sharing the same roster and forwarding
 * states.
 */
package app.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.db.CachedDevice

/** Content of the devices screen's pull-to-refresh box: the device list. */
class DevicesRefreshContent(
    val listState: LazyListState,
    val devices: State<*>,
    val isRefreshing: State<*>,
    val forwarding: State<*>,
    val viewModel: DeviceViewModel,
) {

    @Composable
    operator fun invoke() {
        LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 112.dp)) {
            val items = devices.value as List<*>
            // Keying by deviceId lets rows keep their remembered state when the list reorders, and
            // requires device ids to be unique within the list.
            items(items.size, key = { (items[it] as CachedDevice).deviceId }) { index ->
                DeviceListItemContent(items, viewModel, devices, forwarding)(index)
            }
        }
    }
}
