package app.trust

/** Steps of applying a contact clipboard offer, in order. */
enum class ContactClipboardJournalState { Claimed, Ready, WriteStarted, Applied, Acked }
