/*
 * Lays out the bottom send bar: a wide send button and a 48 dp overflow button that opens a
 * dropdown with the send-to-contact entry. isSending disables both buttons and keeps the menu
 * hidden. menuExpanded is shared by the overflow button, the dropdown and its item, so each of
 * them can open or close the menu. The row pads itself for the side and bottom safe-drawing
 * insets, which keeps it clear of system bars and cutouts.
 */
package app.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun SendActionsContent(
    isSending: Boolean,
    text: String,
    onSend: () -> Unit,
    encrypted: Boolean,
    label: String?,
    subtitle: String,
    menuExpanded: MutableState<Boolean>,
    onMenuAction: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the button all the width left after the icon button and the 8 dp
        // spacing. Its 48 dp minimum height matches the menu button's size.
        Button(
            onClick = onSend,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .testTag("clipboard_send")
                .semantics(mergeDescendants = false) {
                    // Sets text as the description that accessibility services read for the
                    // button.
                    contentDescription = text
                },
            enabled = !isSending,
            content = { SendButtonContent3(encrypted, isSending, label, subtitle) },
        )
        Box {
            IconButton(
                onClick = { menuExpanded.value = true },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("clipboard-send-options"),
                enabled = !isSending,
                content = { Icon(Icons.Default.MoreVert, stringResource(R.string.transfer_actions_send_options)) },
            )
            // Expansion also requires !isSending. If a send starts while the menu is open, the
            // menu hides but menuExpanded stays true, so the menu shows again once isSending turns
            // false.
            DropdownMenu(
                expanded = menuExpanded.value && !isSending,
                onDismissRequest = { menuExpanded.value = false },
                content = { SendContactMenuContent(isSending, onMenuAction, menuExpanded) },
            )
        }
    }
}
