package app.trust

/** Outcome of a contact-clipboard apply journal write. */
enum class JournalStatus { Created, Updated, Unchanged, Stale, Unavailable }
