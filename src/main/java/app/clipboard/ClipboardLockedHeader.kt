/*
 * Draws the locked placeholder that fills one slot of a lazy clipboard list: a large lock icon, a
 * headline built from the number of recent events, and a centred explanation below it. The
 * explanation depends on lockState. For Locked, it also depends on the current device's entry in
 * the shared view state, read during composition so the text follows changes to that State. Any
 * other lock state shows the waiting-for-key message instead.
 */
package app.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardRecentEvent

/**
 * items is only counted for the headline; its events are never rendered here.
 */
class ClipboardLockedHeader(
    val items: List<ClipboardRecentEvent>,
    val lockState: ClipboardLockState,
    val viewState: State<ClipboardUiState>
) : ClipboardListEntry {

    @Composable
    override fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The null content description makes the icon decorative for accessibility
                // services, leaving the headline and description to carry the meaning.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.outlineVariant
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Only the size of items reaches the headline, so three recent events produce
                // lockedClipboardHeadline(3).
                Text(
                    text = lockedClipboardHeadline(items.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Every lockState that is not Locked falls through to the waiting-for-key text.
                val description = if (lockState is Locked) {
                    // The reason depends on whether the current device has clipboard sharing turned off
                    val device = viewState.value.knownDevices.find { it.deviceId == viewState.value.currentDeviceId }
                    // When no known device matches currentDeviceId, device is null and so is
                    // clipboardEnabled.
                    val clipboardEnabled = device?.clipboardEnabled
                    // Only an explicit false selects the disabled reason; true and null (no
                    // matching device) both give the enabled reason.
                    if (clipboardEnabled == false) {
                        stringResource(R.string.clipboard_locked_reason_disabled)
                    } else {
                        stringResource(R.string.clipboard_locked_reason_enabled)
                    }
                } else {
                    stringResource(R.string.clipboard_waiting_key)
                }
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.outline,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
