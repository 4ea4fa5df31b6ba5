package app.clipboard

import com.pritabex.app.data.model.ClipboardRecentEvent

// select = true stores the event; otherwise the stored event is cleared if it is this one.
fun ClipboardStateUpdater(event: ClipboardRecentEvent, select: Boolean): (ClipboardUiState) -> ClipboardUiState =
    { current ->
        if (select) {
            current.copy(selectedEvent = event)
        } else if (current.selectedEvent == event) {
            current.copy(selectedEvent = null)
        } else {
            // A different event is selected. Deselecting one that is no longer selected leaves the
            // state unchanged.
            current
        }
    }
