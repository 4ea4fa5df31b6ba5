package app.clipboard

import app.auth.ErrorMessages

/** The text a clipboard error shows: the message without its trailing error tags (blank when nothing is left). */
fun clipboardErrorMessage(message: String): String = ErrorMessages.cleanMessage(message).orEmpty()
