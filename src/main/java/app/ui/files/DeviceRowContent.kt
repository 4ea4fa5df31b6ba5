/*
 * Composable row content that shows a cached device's display name above a small online or offline
 * status line, in a full-width column aligned top-start.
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
import app.ui.compose.PlatformLabels
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice

class DeviceRowContent(
    private val deviceNames: Map<String, String>,
    private val device: CachedDevice,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is the first non-null of three sources: the override map entry for this
            // device id, the device's own name, then the localized label for its platform. For
            // example, with no override and a null device name, the platform label is shown.
            val name = deviceNames[device.deviceId]
                ?: device.deviceName
                ?: stringResource(PlatformLabels.platformLabelRes(device.platform))
            Text(name)
            Text(
                text = if (device.isOnline)
                    stringResource(R.string.files_online_short)
                else
                    stringResource(R.string.files_offline_later),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
