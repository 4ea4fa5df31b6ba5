/*
 * Reduces a ClipboardUiState when a latest-item response arrives and returns the new state built
 * by withLatest. Despite their names, response holds the view model, selectedIds holds the
 * ClipboardLatestResponse and pinnedIds is a flag. When that flag is false, the reducer also
 * resets the view model's lastAttemptTime and retryCount, the counters RetryGate advances.
 */
package app.clipboard;

import com.pritabex.app.data.model.ClipboardLatestResponse;

import kotlin.jvm.functions.Function1;

public final class LatestResponseReducer implements Function1 {
    public final boolean pinnedIds;
    public final ClipboardViewModel response;
    public final ClipboardLatestResponse selectedIds;
    public final boolean invalid;
    public final boolean viewer;

    public LatestResponseReducer(boolean pinnedIds, ClipboardViewModel clipboardViewModel, ClipboardLatestResponse clipboardLatestResponse, boolean invalid, boolean viewer) {
        this.pinnedIds = pinnedIds;
        this.response = clipboardViewModel;
        this.selectedIds = clipboardLatestResponse;
        this.invalid = invalid;
        this.viewer = viewer;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Long cursor;
        ClipboardUiState current = (ClipboardUiState) obj;
        boolean pinnedIds = this.pinnedIds;
        ClipboardViewModel clipboardViewModel = this.response;
        if (!pinnedIds) {
            // Clearing these lets RetryGate start a fresh count for the next item.
            clipboardViewModel.lastAttemptTime = 0L;
            clipboardViewModel.retryCount = 0;
        }
        boolean invalid = this.invalid;
        boolean viewer = this.viewer;
        // Cursor choice: if the item is invalid and the viewer flag is set, or if it is valid and
        // pinnedIds is false, the cursor moves forward to the response id. Otherwise the current
        // cursor is kept. For example, with lastCursor null and id 42 the new cursor is 42; with
        // lastCursor 50 and id 42 it stays 50.
        if (invalid) {
            if (viewer) {
                Long l = current.getLastCursor();
                // A null cursor counts as 0, so the max never lowers an existing cursor.
                cursor = Long.valueOf(Math.max(l != null ? l.longValue() : 0L, this.selectedIds.getId()));
            } else {
                cursor = current.getLastCursor();
            }
        } else if (pinnedIds) {
            cursor = current.getLastCursor();
        } else {
            Long l2 = current.getLastCursor();
            cursor = Long.valueOf(Math.max(l2 != null ? l2.longValue() : 0L, this.selectedIds.getId()));
        }
        // An invalid response is not stored as the latest item. Its message depends on the viewer
        // flag, and a valid one keeps the existing error message.
        return current.withLatest(!invalid ? this.selectedIds : null, cursor, (invalid && viewer) ? "An invalid clipboard item could not be opened and was skipped." : invalid ? "An invalid clipboard item could not be acknowledged; retrying." : current.getErrorMessage());
    }
}
