/*
 * Fills a send button's row with a small spinner while a send runs, and otherwise with a label
 * that reads send when the status is Idle and retry for any other status.
 */
package app.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.repository.DeliveryStatus

@Composable
fun RowScope.SendButtonContent(sending: Boolean, sendState: DeliveryStatus) {
    // The sending flag takes priority: while it is true, sendState is not read.
    if (sending) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(
            if (sendState == DeliveryStatus.Idle) R.string.clipboard_send
            else R.string.clipboard_retry,
        ))
    }
}
