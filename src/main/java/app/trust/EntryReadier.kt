package app.trust

import app.clipboard.ClipboardUiState
import app.clipboard.dropStaleLatest

/**
 * Moves a WriteStarted entry that has no receipt to Ready.
 */
private class EntryReadier(
    private val unixTimeMs: Long,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(current: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        // The timestamp never moves backwards: with updatedAt 1000 and clock 900, 1000 is kept.
        val observedAt = maxOf(current.updatedAtUnixMs, unixTimeMs)
        current.validate()
        require(current.state ==
            ContactClipboardJournalState.WriteStarted &&
            current.receiptSignature == null)
        require(observedAt >= current.updatedAtUnixMs)
        return current.copy(
            state = ContactClipboardJournalState.Ready,
            revision = Math.addExact(current.revision, 1),
            updatedAtUnixMs = observedAt,
        )
    }
}

private class StaleLatestDropper(
    private val unixTimeMs: Long,
) : (ClipboardUiState) -> ClipboardUiState {
    override fun invoke(current: ClipboardUiState): ClipboardUiState =
        dropStaleLatest(current, unixTimeMs)
}
