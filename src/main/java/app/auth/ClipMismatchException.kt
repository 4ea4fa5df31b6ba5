/*
 * Thrown when the signed-in identity changed under a job; a cancellation, so jobs holding the old
 * identity can be cancelled with it.
 */
package app.auth

import java.util.concurrent.CancellationException

class ClipMismatchException : CancellationException("clipboard_session_changed")
