/*
 * Renders the body of a card for clipboard content received from another device. The top row holds
 * an icon, then a column with the sender label, a two-line preview and a hint, then a trailing
 * icon button. A full-width primary action follows the row. The caller supplies both click
 * handlers, so this composable keeps no state. onCopyFromDevice is bound to the trailing icon
 * button and onCopyToPhone to the primary action.
 */
package app.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexPrimaryAction
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardLatestResponse

@Composable
fun PendingClipboardCardContent(
    content: ClipboardLatestResponse,
    deviceName: String?,
    onCopyFromDevice: () -> Unit,
    onCopyToPhone: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(24.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left after the fixed-size icon, the
        // 12dp spacer and the icon button, so long text cannot push the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // When deviceName is null, the sender label falls back to the generic device string.
            Text(
                text = stringResource(
                    R.string.clipboard_received_from,
                    deviceName ?: stringResource(R.string.clipboard_device),
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // The branch order matters. Encryption is checked first, so an encrypted image/png
            // item shows the encrypted placeholder and not the image label. The content type is
            // compared case-insensitively, so "IMAGE/PNG" also matches. Any other unencrypted item
            // shows its text, or an empty string when text is null.
            val display = when {
                content.encrypted -> stringResource(R.string.clipboard_encrypted_placeholder)
                content.contentType.equals("image/png", ignoreCase = true) -> stringResource(R.string.clipboard_image)
                else -> content.text ?: ""
            }
            // The encrypted placeholder uses the muted onSurfaceVariant color. Every preview is
            // capped at two lines and ellipsized.
            Text(
                text = display,
                style = MaterialTheme.typography.bodyMedium,
                color = if (content.encrypted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.clipboard_copy_hint),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onCopyFromDevice) {
            Icon(imageVector = Icons.Default.ContentPaste, contentDescription = null)
        }
    }
    PritaBexPrimaryAction(
        onClick = onCopyToPhone,
        text = stringResource(R.string.clipboard_copy_to_phone),
        icon = Icons.Default.ContentCopy,
        modifier = Modifier.fillMaxWidth(),
    )
}
