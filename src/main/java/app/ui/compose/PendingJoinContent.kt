package app.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.res.stringResource
import app.ui.components.SecurityCodeText
import com.pritabex.app.R
import com.pritabex.app.data.model.PendingJoinRequest

/**
 * Body of the join-request dialog (inside [PendingJoinDialogLambda] kind 0's scroll body): who asks,
 * the code to compare, and progress while an answer runs.
 */
internal class PendingJoinContent(
    val request: PendingJoinRequest,
    val pin: String?,
    val joining: Boolean,
) : Function3<ColumnScope, Composer, Int, Unit> {
    private val content: @Composable ColumnScope.() -> Unit = {
        Text("${request.joiningDeviceName} · ${stringResource(PlatformLabels.platformLabelRes(request.joiningPlatform))}")
        if (pin != null) {
            Text(stringResource(R.string.devices_join_compare))
            SecurityCodeText(pin)
        }
        if (joining) LinearProgressIndicator()
    }

    // The compiler wraps the body in a ComposableLambda, whose three-argument invoke takes the scope.
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, composer, changed)
    }
}
