/*
 * Draws the share target screen. ShareReceiverScreen wraps ShareReceiverContent2 in a Scaffold,
 * and the other composables here are a status card, an error card with one button, and the device
 * picker. A selection moves up as a device id and becomes a CachedDevice only while the state is
 * ChooseTarget. The chosen action moves up through onAction.
 */
@file:JvmName("ShareReceiverScreens")

package app.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import app.trust.deviceListItems
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice

/** What the user does with the chosen target. */
enum class SendAction { Send }

/** The share target screen: one card for the current [state]. */
@Composable
fun ShareReceiverScreen(
    state: SendState,
    sendCount: Int,
    onSelect: (CachedDevice) -> Unit,
    onAction: (ChooseTarget, SendAction) -> Unit,
    onCancel: () -> Unit,
) {
    // The cards pick a device by its id; the activity is handed the listed device with that id.
    val onSelectId: (String?) -> Unit = { id -> (state as? ChooseTarget)?.targets?.find { it.deviceId == id }?.let(onSelect) }
    // The Scaffold's content padding and the id-based callback go to ShareReceiverContent2. A
    // selection is dropped, and onSelect is not called, when the state is not ChooseTarget or no
    // listed device has the id.
    Scaffold { padding -> ShareReceiverContent2(padding, state, sendCount, onCancel, onSelectId, onAction) }
}

@Composable
fun ShareStatusCard(label: String, modifier: Modifier, detail: String? = null) {
    // The outer padding comes after fillMaxWidth, so it insets the card from the edges. The Column
    // padding insets the text inside the card. The detail line appears only when it is non-null.
    Card(modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            if (detail != null) Text(detail)
        }
    }
}

@Composable
fun ShareErrorCard(message: String, onRetry: () -> Unit, modifier: Modifier) {
    Card(modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(message, color = MaterialTheme.colorScheme.error)
            // The button calls onRetry; its label is the clip_close string.
            TextButton(onClick = onRetry) { Text(stringResource(R.string.clip_close)) }
        }
    }
}

/** One row per device (the first commit's deviceListItems); Send is enabled once a device is selected. */
@Composable
fun ShareTargetPicker(
    targets: List<CachedDevice>,
    sendCount: Int,
    selectedTargetId: String?,
    onSelect: (String?) -> Unit,
    onAction: (SendAction) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth().padding(16.dp)) {
        // A count of exactly one uses the singular string. Any other count, including zero, uses
        // the plural string with the count filled in.
        Text(
            if (sendCount == 1) stringResource(R.string.share_sending_one) else stringResource(R.string.share_sending_many, sendCount),
            style = MaterialTheme.typography.titleMedium,
        )
        // weight(1f, fill = false) lets the list use the height left in the Column but shrink to
        // its rows. This keeps the button row below it on screen when the list is long.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // deviceListItems takes a non-null selected id, so a missing selection is passed as an
            // empty string. A row click reports only the device's id.
            deviceListItems(targets, { device: CachedDevice -> onSelect(device.deviceId) }, selectedTargetId ?: "")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.clip_edit_cancel)) }
            // Send stays disabled while selectedTargetId is null.
            Button(onClick = { onAction(SendAction.Send) }, enabled = selectedTargetId != null) {
                Text(stringResource(R.string.clipboard_send))
            }
        }
    }
}
