/*
 * Shows a padded, vertically centred banner row with the caller's message on the left and a review
 * button on the right. The button calls onDismiss directly, and the row holds no state of its own.
 */
package app.injection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

class PendingApprovalBannerContent(
    val message: String,
    val onDismiss: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text the width the button leaves, so a long message takes more
            // lines instead of pushing the button out of the row.
            Text(
                message,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )

            // Only this label comes from string resources; the message arrives already built by
            // the caller.
            TextButton(
                onClick = onDismiss,
                content = { Text(stringResource(R.string.pending_device_approval_review)) }
            )
        }
    }
}
