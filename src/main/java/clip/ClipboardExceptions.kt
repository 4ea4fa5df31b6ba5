package clip

/** The system gave no clipboard service, so nothing was copied. */
class ClipboardUnavailableException : Exception("Clipboard service unavailable")

/** The clipboard service refused the clip; [cause] is its own error. */
class ClipboardWriteException(cause: Throwable) : Exception("Clipboard write failed", cause)
