/*
 * Shows a transfer send-status problem as a card in the error container colour, with a fixed
 * title, the message, an optional action button and a close button. The action button appears only
 * when actionLabel is non-null, and onAction does nothing by default. The surface is a polite live
 * region, so accessibility services announce changes to its content without interrupting current
 * speech. Test tags mark the card and its action button.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
fun TransferIssueCard(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("transfer_issue")
                .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        // End padding is 4dp rather than 16dp because the close button's 48dp minimum box already
        // leaves space around its icon.
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the text column all the width left after the close button, so long
            // messages wrap instead of pushing the button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(R.string.transfer_actions_send_status),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Lets the user select and copy the message text.
                SelectionContainer {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
                if (actionLabel != null) {
                    // Zero content padding keeps the button label aligned with the text above it.
                    TextButton(
                        onClick = onAction,
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.testTag("transfer_issue_action"),
                    ) {
                        Text(text = actionLabel)
                    }
                }
            }
            // Holds the touch target to at least 48dp in each direction.
            IconButton(
                onClick = onDismiss,
                modifier =
                    Modifier
                        .sizeIn(
                            minWidth = 48.dp,
                            minHeight = 48.dp,
                        ),
            ) {
                // The platform OK string serves as the close button's spoken description.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(android.R.string.ok),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}
