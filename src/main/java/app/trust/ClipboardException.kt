package app.trust

/** A clipboard bundle, table or capture that breaks the canonical format or its limits. */
class ClipboardException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)
