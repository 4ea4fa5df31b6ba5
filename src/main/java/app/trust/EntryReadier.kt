/*
 * Wraps dropStaleLatest as a function object bound to a fixed time in milliseconds.
 */
package app.trust

import app.clipboard.ClipboardUiState
import app.clipboard.dropStaleLatest

private class StaleLatestDropper(
    private val unixTimeMs: Long,
) : (ClipboardUiState) -> ClipboardUiState {
    override fun invoke(current: ClipboardUiState): ClipboardUiState =
        dropStaleLatest(current, unixTimeMs)
}
