package app.clipboard

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
fun ClipboardSendActions(isSending: Boolean, onSend: () -> Unit, onSendToContact: () -> Unit, encrypted: Boolean, modifier: Modifier = Modifier, label: String?) {
    // One menu state is shared by the sending effect and the content, so both see and change the
    // same value.
    val menuExpanded = remember { mutableStateOf(false) }
    // Restarted whenever the sending flag changes
    // Keyed on isSending, so the running effect is cancelled and relaunched each time the flag
    // flips; a send that starts closes the menu.
    LaunchedEffect(key1 = isSending) { if (isSending) menuExpanded.value = false }
    val subtitle = stringResource(R.string.transfer_actions_send_clipboard)
    // The status line shows busy while a send is running and ready otherwise.
    val readyStatus =
        if (isSending) {
            stringResource(R.string.transfer_actions_busy)
        } else {
            stringResource(R.string.transfer_actions_ready)
        }
    val encryptedLabel = label
    val action = onSendToContact
    // The test tag lets UI tests find this surface.
    Surface(modifier = modifier.testTag("clipboard_send_actions"), tonalElevation = 3.dp) {
        SendActionsContent(
            isSending = isSending,
            text = readyStatus,
            onSend = onSend,
            encrypted = encrypted,
            label = encryptedLabel,
            subtitle = subtitle,
            menuExpanded = menuExpanded,
            onMenuAction = action,
        )
    }
}
