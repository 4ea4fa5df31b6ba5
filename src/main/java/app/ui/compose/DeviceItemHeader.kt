/*
 * Draws the top line of a device card: the device name, then an optional subtitle from
 * DeviceItemState, then a highlighted chip for the current device. All pieces sit in one
 * vertically centred row spaced 8 dp apart. What appears depends only on device.isCurrentDevice
 * and on whether state.subtitle is null.
 */
package app.ui.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.db.CachedDevice

/** Header row of a device item: its name, an optional detail and a chip marking the current device. */
@SuppressLint("ComposableNaming")
internal class DeviceItemHeader(
    val deviceName: String,
    val device: CachedDevice,
    val state: DeviceItemState,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is bold only for the current device, so the user's own device stands out in
            // the list.
            Text(
                text = this@DeviceItemHeader.deviceName,
                fontWeight = if (this@DeviceItemHeader.device.isCurrentDevice) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                },
            )
            // A null subtitle emits nothing. Otherwise the subtitle is prefixed with a middle dot
            // in the smaller muted label style, so a subtitle of Work reads ·Work.
            this@DeviceItemHeader.state.subtitle?.let { subtitle ->
                val label = "\u00b7$subtitle"
                Text(
                    text = label,
                    color = androidx.compose.material3.MaterialTheme
                        .colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
            }
            if (this@DeviceItemHeader.device.isCurrentDevice) {
                // The chip's click handler does nothing, so the chip acts as a badge. Enabled
                // stays true so that it keeps the primaryContainer colors instead of the disabled
                // ones.
                SuggestionChip(
                    onClick = { },
                    label = DevicesScreenLabels.currentDeviceLabel,
                    enabled = true,
                    colors = SuggestionChipDefaults.suggestionChipColors(
                        containerColor = androidx.compose.material3.MaterialTheme
                            .colorScheme.primaryContainer,
                        labelColor = androidx.compose.material3.MaterialTheme
                            .colorScheme.onPrimaryContainer,
                    ),
                )
            }
        }
    }
}
