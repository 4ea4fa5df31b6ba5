/*
 * Composable body of a shared-folder row, laid out as a top-aligned column. isPending is computed
 * once and drives both the label suffix and whether the buttons appear, so the two always agree.
 * The row keeps no state of its own.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.contacts.SharedFolder
import app.contacts.SharedFolderRole
import com.pritabex.app.R

/**
 * Shows a folder's role label. Only pending invitations also get accept and decline buttons, and
 * both pass folder.folderId back.
 */
@Composable
internal fun SharedFolderRowContent(
    folder: SharedFolder,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The when has no else branch, so it covers every SharedFolderRole value, and a new role
        // needs its own label here before this compiles.
        val roleLabel = when (folder.role) {
            SharedFolderRole.OWNER -> stringResource(R.string.contacts_role_owner)
            SharedFolderRole.EDITOR -> stringResource(R.string.contacts_role_editor)
            SharedFolderRole.READER -> stringResource(R.string.contacts_role_reader)
            SharedFolderRole.UNKNOWN -> stringResource(R.string.contacts_role_unknown)
        }
        // The match ignores case, so "Pending" and "PENDING" both count. Any other status, such as
        // "accepted", gets the plain role label.
        val isPending = folder.membershipStatus.equals("pending", ignoreCase = true)
        val labelText = if (isPending) {
            // The suffix is joined directly to the role label, so any spacing must come from the
            // string resource.
            roleLabel + stringResource(R.string.contacts_pending_suffix)
        } else {
            roleLabel
        }
        Text(text = labelText)
        // Pending invitations can be accepted or declined
        if (isPending) {
            // FlowRow moves the second button to a new line when the row is too narrow, keeping an
            // 8 dp gap between the buttons.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { onAccept(folder.folderId) },
                    modifier = Modifier.testTag("folder-accept-${folder.folderId}"),
                ) {
                    Text(stringResource(R.string.contacts_folder_accept))
                }
                TextButton(
                    onClick = { onDecline(folder.folderId) },
                    modifier = Modifier.testTag("folder-decline-${folder.folderId}"),
                ) {
                    Text(stringResource(R.string.contacts_folder_decline))
                }
            }
        }
    }
}
