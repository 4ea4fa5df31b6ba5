/*
 * Builds a click handler that, in runForOwner for the entry's owner, clears a matching selection
 * and then removes the recent event.
 */
package app.clipboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritabex.app.data.model.ClipboardRecentEvent

@Composable
internal fun ClipboardRecentItemAction(
    event: ClipboardRecentEvent,
    selectedEntryState: MutableState<OwnedClipboardItem?>,
    entry: OwnedClipboardItem,
    viewModel: ClipboardViewModel
): () -> Unit {
    return {
        viewModel.runForOwner(entry.owner) {
            // Clears the selection first, so that it does not keep pointing at the entry being
            // removed.
            if (selectedEntryState.value == entry) {
                selectedEntryState.value = null
            }
            viewModel.removeRecentEvent(event, entry.owner)
        }
    }
}
