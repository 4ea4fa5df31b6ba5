/*
 * Renders the body of the contact picker for sending clipboard content. It shows either a
 * no-contacts message or a scrollable list of radio rows with notices and an optional error line.
 * The caller owns the selection: each row reports a tap through onSelect, and busy disables both
 * the row click and its radio button.
 */
package app.clipboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import app.contacts.Contact
import app.ui.contacts.presenceLabel

@Composable
internal fun ContactClipboardDialogContent(
    contacts: List<Contact>,
    plainFallback: Boolean,
    errorMessage: String?,
    selectedId: String?,
    busy: Boolean,
    onSelect: (Contact) -> Unit
) {
    // With an empty list, only this text is rendered, so the fallback notice and any errorMessage
    // are not shown.
    if (contacts.isEmpty()) {
        Text(text = stringResource(R.string.clipboard_no_contacts))
    } else {
        // The height is capped at 360 dp and scrolls beyond that, so a long contact list keeps the
        // dialog bounded.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (plainFallback) {
                Text(
                    text = stringResource(R.string.clipboard_plain_fallback_prepared),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = stringResource(R.string.clipboard_captured_unchanged),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            for (contact in contacts) {
                // Rows are matched by id; a null selectedId leaves every row unselected.
                val isSelected = contact.id == selectedId
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) { onSelect(contact) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // onClick is null so that the Row's clickable handles the tap, giving each
                    // contact a single hit target.
                    RadioButton(selected = isSelected, onClick = null, enabled = !busy)
                    Spacer(Modifier.width(10.dp))
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(text = contact.displayName)
                        Text(
                            text = presenceLabel(contact.presence),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // A null or blank message renders nothing.
            if (!errorMessage.isNullOrBlank()) {
                // If stripPublishUnconfirmedTag returns a blank string, the unmodified message is
                // shown instead of an empty error line.
                val displayError = errorMessage.stripPublishUnconfirmedTag().ifBlank { errorMessage }
                Text(
                    text = displayError,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
