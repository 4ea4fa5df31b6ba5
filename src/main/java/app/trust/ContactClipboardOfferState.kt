package app.trust

/** Outcome of reading a contact-clipboard apply journal entry. */
enum class ContactClipboardOfferState { Ready, Missing, Unavailable }
