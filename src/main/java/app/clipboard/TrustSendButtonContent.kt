/*
 * Supplies the inner content of a send button in a Row scope, switching on the sending flag.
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

/** Send button body: spinner while sending, else localized label. */
@Composable
internal fun RowScope.TrustSendButtonContent(sending: Boolean) {
    if (sending) {
        // The 18 dp size and 2 dp stroke keep the spinner small enough to sit in the button where
        // the text would be.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.clipboard_trust_send))
    }
}
