package app.clipboard

import android.content.Context
import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.auth.Account
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardLatestResponse

@Composable
fun LazyItemScope.ClipboardItemContent(
    item: ClipboardLatestResponse,
    knownDevices: List<CachedDevice>,
    onCopy: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val origin = item.originDeviceId
    val originPlatform = item.originPlatform
    // Prefer the known device's name; fall back to the origin platform when the name is missing or blank.
    val originDeviceName = knownDevices.firstOrNull { origin != null && it.deviceId == origin }?.deviceName
        ?.ifBlank { null }
        ?: originPlatform?.ifBlank { null }
    // originDeviceName is null when neither the device name nor the platform is non-blank.
    PendingClipboardCardContent(item, originDeviceName, onCopy, onConfirmDelete)
}

/** The pending clip's card as the history list shows it: copying it goes through [viewModel]. */
@Composable
fun LazyItemScope.ClipboardItemContent(
    item: ClipboardLatestResponse,
    context: Context,
    viewModel: ClipboardViewModel,
    owner: Account,
    uiState: State<ClipboardUiState>,
) {
    // The card belongs to the account that polled it; copyPending reads the same pending clip.
    val copy = { if (viewModel.isCurrentOwner(owner)) viewModel.copyPending(context) }
    ClipboardItemContent(item, uiState.value.knownDevices, copy, copy)
}

@Composable
fun ColumnScope.ClipboardItemOverflow(
    entry: BrowseEntry,
    menuEntry: MutableState<BrowseEntry?>,
    onCopy: (BrowseEntry) -> Unit,
    onOpen: (BrowseEntry) -> Unit,
    onShare: (BrowseEntry) -> Unit,
) {
    // Each item clears menuEntry before running its callback, so the menu closes whether or not
    // the callback returns normally.
    DropdownMenuItem(
        text = { },
        onClick = {
            menuEntry.value = null
            onCopy(entry)
        },
        leadingIcon = { },
    )
    DropdownMenuItem(
        text = { },
        onClick = {
            menuEntry.value = null
            onOpen(entry)
        },
        leadingIcon = { },
    )
    // Share is offered only on API 29 (Q) and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        DropdownMenuItem(
            text = { },
            onClick = {
                menuEntry.value = null
                onShare(entry)
            },
            leadingIcon = { },
        )
    }
}
