/*
 * Shows a row of two text buttons for an open contact invite: one passes the invite's join URL to
 * shareText with the given context, and the other revokes the invite through the view model.
 */
package app.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

@Composable
internal fun InviteActions(
    invite: CreateContactInviteResponseDto,
    context: Context,
    viewModel: ContactInviteViewModel
) = Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    TextButton({ invite.joinUrl.let { it.shareText(context) } }) { Text(stringResource(R.string.contacts_invite_action)) }
    // Passed as a method reference, so each tap calls revokeContactInvite with no arguments taken
    // from the invite shown here.
    TextButton(viewModel::revokeContactInvite) { Text(stringResource(R.string.contacts_invite_revoke)) }
}
