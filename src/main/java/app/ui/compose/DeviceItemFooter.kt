/*
 * Renders the lower part of a device card from a CachedDevice and a DeviceItemState. It first
 * shows a line with the platform label and either an online marker or a last-seen time, then the
 * status block, then a row that toggles the clipboard setting. The caller owns the checked value
 * and receives changes through onCheckedChange, because this class only reads its constructor
 * values. Calling an instance like a function inside a composable emits the layout.
 */
package app.ui.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexStatus
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice

/** Body of a device item: platform and presence line, status and the clipboard toggle row. */
@SuppressLint("ComposableNaming")
internal class DeviceItemFooter(
    val title: String,
    val state: DeviceItemState,
    val checked: Boolean,
    val onCheckedChange: (Boolean) -> Unit,
    val device: CachedDevice,
) {
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // PlatformLabels maps device.platform to a string resource id, which is then
                // resolved for the current locale.
                Text(
                    text = stringResource(PlatformLabels.platformLabelRes(this@DeviceItemFooter.device.platform)),
                )
                Text(text = "\u00b7")
                // Online devices show a fixed lowercase word, while offline ones show
                // lastSeenAtUtc formatted by PlatformLabels with the current Context.
                Text(
                    text = if (this@DeviceItemFooter.device.isOnline) {
                        stringResource(R.string.devices_status_online_lower)
                    } else {
                        PlatformLabels.formatLastSeen(
                            LocalContext.current,
                            this@DeviceItemFooter.device.lastSeenAtUtc,
                        )
                    },
                )
            }
            PritaBexStatus(this@DeviceItemFooter.title, this@DeviceItemFooter.state.status)
            // The whole row carries the toggle semantics, so a tap on either the label or the
            // switch flips the value. Nothing responds while state.toggleEnabled is false.
            Row(
                modifier = Modifier
                    .toggleable(
                        value = this@DeviceItemFooter.checked,
                        enabled = this@DeviceItemFooter.state.toggleEnabled,
                        role = Role.Switch,
                        onValueChange = this@DeviceItemFooter.onCheckedChange,
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The current device is offered receiving the clipboard, and other devices are
                // offered sending from the phone. A weight with fill false lets a long label
                // shrink without pushing the switch out of the row.
                Text(
                    text = if (this@DeviceItemFooter.device.isCurrentDevice) {
                        stringResource(R.string.devices_receive_clipboard)
                    } else {
                        stringResource(R.string.devices_send_from_phone)
                    },
                    modifier = Modifier.weight(1f, fill = false),
                )
                // With a null onCheckedChange the switch only displays the value, so each tap is
                // handled once, by the row's toggleable.
                Switch(
                    checked = this@DeviceItemFooter.checked,
                    onCheckedChange = null,
                    enabled = this@DeviceItemFooter.state.toggleEnabled,
                )
            }
        }
    }
}
