/*
 * Pairs an offer status with an optional journal entry, which defaults to null.
 */
package app.trust

public data class ContactClipboardJournalLoadResult(val status: ContactClipboardOfferState, val entry: ContactClipboardApplyJournalEntry? = null)
