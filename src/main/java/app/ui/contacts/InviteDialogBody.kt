/*
 * Builds the invite dialog body as a column: the join URL in small text, the short code with a
 * copy button when one is present, and an expiry line produced by formatInviteExpiry from the
 * device's date settings.
 */
package app.ui.contacts

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import java.time.Instant

@Composable
internal fun ContactInviteDialogBody(
    invite: CreateContactInviteResponseDto,
    clipboardManager: ClipboardManager
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(invite.joinUrl, style = MaterialTheme.typography.bodySmall)
        // A null, empty or whitespace-only code hides both the code text and its copy button.
        invite.shortCode?.takeIf { it.isNotBlank() }?.let {
            Text(stringResource(R.string.contacts_invite_code, it))
            // Copies only the short code, not the join URL.
            TextButton({ clipboardManager.setText(AnnotatedString(it)) }) { Text(stringResource(R.string.contacts_invite_copy)) }
        }
        Text(formatInviteExpiry(LocalContext.current, invite.expiresAtUtc))
    }
}

/** "Expires <date and time>" in the device's format; an unreadable time is shown as sent. */
internal fun formatInviteExpiry(context: Context, expiresAtUtc: String): String {
    // A value that is not an ISO-8601 instant makes parse throw, and runCatching turns that into
    // null.
    val at = runCatching { Instant.parse(expiresAtUtc).toEpochMilli() }.getOrNull()
    // A parsed time is formatted with both date and time in the device's format. A null time
    // leaves the raw string unchanged.
    val text = at?.let { DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME) } ?: expiresAtUtc
    return context.getString(R.string.contacts_invite_expires, text)
}
