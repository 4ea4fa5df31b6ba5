package app.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.components.SecurityCodeText
import com.pritabex.app.R
import com.pritabex.app.data.model.PendingJoinRequest

/** Body of the join-request dialog: who asks, the code to compare, and progress while an answer runs. */
internal class PendingJoinContent(
    val request: PendingJoinRequest,
    val pin: String?,
    val joining: Boolean,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("${request.joiningDeviceName} · ${stringResource(PlatformLabels.platformLabelRes(request.joiningPlatform))}")
        if (pin != null) {
            Text(stringResource(R.string.devices_join_compare))
            SecurityCodeText(pin)
        }
        if (joining) LinearProgressIndicator()
    }
}
