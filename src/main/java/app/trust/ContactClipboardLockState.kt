package app.trust

/**
 * Where applying a contact's clip stands: the format written ([mode]), whether the copy was saved,
 * whether its receipt is being confirmed, and whether the relay acknowledged it ([finished]).
 */
data class ContactClipboardLockState(val mode: Int, val saved: Boolean, val confirming: Boolean, val finished: Boolean)
