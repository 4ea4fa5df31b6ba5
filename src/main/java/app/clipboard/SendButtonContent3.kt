/*
 * Draws the inside of the clipboard send button: a small spinner while sending or a paste icon
 * otherwise, an 8 dp gap, then a label of at most two lines that ends in an ellipsis.
 */
package app.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
fun RowScope.SendButtonContent3(
    sending: Boolean,
    useCustomLabel: Boolean,
    label: String?,
    fallbackLabel: String
) {
    if (sending) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.ContentPaste, null)
    }
    Spacer(Modifier.width(8.dp))
    // With useCustomLabel set, a null label falls back to the sending or send-clipboard string
    // depending on sending. Without it, fallbackLabel is shown as given.
    val text = if (useCustomLabel) {
        label ?: stringResource(
            if (sending) R.string.transfer_actions_sending else R.string.transfer_actions_send_clipboard
        )
    } else {
        fallbackLabel
    }
    Text(
        text = text,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
