/*
 * Moves an apply-journal entry out of WriteStarted, to Applied in EntryApplier or to Ready in
 * EntryReadier. Each step raises the revision by one and never lets updatedAtUnixMs move
 * backwards. Both accept only an entry that has no receipt signature yet. Only EntryApplier
 * records the applied format and re-validates the result.
 */
package app.trust

internal class EntryApplier(
    private val version: Int,
    private val unixTimeMs: Long,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(current: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        // Taking the maximum keeps the timestamp monotonic: with 1000 stored and a clock reading
        // of 900, observedAt is 1000, so the later observedAt check cannot fail.
        val observedAt = maxOf(current.updatedAtUnixMs, unixTimeMs)
        current.validate()
        require(current.state ==
            ContactClipboardJournalState.WriteStarted &&
            current.receiptSignature == null)
        // Only formats 1 and 2 are accepted.
        require(version in 1..2 &&
            observedAt >= current.updatedAtUnixMs)
        val next = current.copy(
            state = ContactClipboardJournalState.Applied,
            revision = Math.addExact(current.revision, 1),
            updatedAtUnixMs = observedAt,
            appliedFormat = version,
        )
        next.validate()
        return next
    }
}

internal class EntryReadier(
    private val unixTimeMs: Long,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(current: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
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
