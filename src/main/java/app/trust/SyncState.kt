package app.trust

/**
 * The outcome of applying a contact clipboard offer; [AppliedEntry] carries the journal entry an
 * applied offer ended in.
 */
interface SyncState
