/*
 * Shows one device as two stacked lines of text: a display name, and a small label joining the
 * platform name with the offline status.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import app.ui.compose.PlatformLabels

@Composable
internal fun RowScope.DeviceStatusContent(deviceNames: Map<String, String>, device: CachedDevice) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Falls back from the caller's map entry for the device id to the device's own name, then
        // to the platform label, so both lines can show the same platform text.
        Text(text = deviceNames[device.deviceId] ?: device.deviceName ?: stringResource(PlatformLabels.platformLabelRes(device.platform)))
        // The status half is always the offline string; no field of device decides it.
        Text(
            text = "${stringResource(PlatformLabels.platformLabelRes(device.platform))} · ${stringResource(R.string.clipboard_device_status_offline)}",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
