/*
 * Renders one remote device as its platform label above a status badge, 4dp apart. Badge text and
 * badge kind come from separate checks, so they can disagree: a revoked device that is online but
 * cannot browse shows the revoked text with Warning kind.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexStatus
import app.ui.components.PritaBexStatusKind
import app.ui.compose.PlatformLabels
import com.pritabex.app.R
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * Content of a device row: a column with the device's platform label and its readiness status.
 */
public class DeviceRowContent(
    public val device: RemoteDeviceInfo,
) {
    @Composable
    public operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(PlatformLabels.platformLabelRes(device.platform)))
            PritaBexStatus(
                stringResource(
                    if (device.isRevoked) {
                        // Revocation takes precedence over every other flag.
                        R.string.remote_readiness_revoked
                    } else if (device.isBrowseOnline == true) {
                        // Compared to true because isBrowseOnline is nullable; a confirmed browse
                        // check shows online before isOnline is read.
                        R.string.remote_readiness_online
                    } else if (!device.isOnline) {
                        R.string.remote_readiness_offline
                    } else if (device.isBrowseOnline == null) {
                        // Online, but the browse state is not known.
                        R.string.remote_readiness_unknown
                    } else {
                        // Online with isBrowseOnline false.
                        R.string.remote_readiness_heartbeat_missing
                    },
                ),
                if (device.canBrowseRemotely) {
                    // Connected kind needs canBrowseRemotely, whatever the text says.
                    PritaBexStatusKind.Connected
                } else if (device.isOnline) {
                    PritaBexStatusKind.Warning
                } else {
                    PritaBexStatusKind.Info
                },
            )
        }
    }
}
