/*
 * Wraps one journal entry as the applied sync state.
 */
package app.trust

data class AppliedEntry(
    val entry: ContactClipboardApplyJournalEntry,
) : SyncState {
    override fun toString(): String = "Applied(entry=$entry)"
}
