package app.trust

/**
 * Pairs a journal status with the entry it produced, if any.
 */
data class ContactClipboardJournalMutationResult(
    val status: JournalStatus,
    val entry: ContactClipboardApplyJournalEntry?,
) {
    /**
     * Returns the entry only if it is non-null, the status is Created, Updated or Unchanged, and
     * its state equals expected when one is given; otherwise returns null.
     */
    fun requireEntry(expected: ContactClipboardJournalState? = null):
        ContactClipboardApplyJournalEntry? {
        val returned = entry
        return if (returned == null || status !in setOf(
                JournalStatus.Created,
                JournalStatus.Updated,
                JournalStatus.Unchanged,
            ) || expected != null && returned.state != expected
        ) {
            null
        } else returned
    }
}
