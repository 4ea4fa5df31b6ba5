package widget

/** How CopyClipAction reports a failed widget copy: as a breadcrumb or by a fingerprint. */
sealed interface CopyFailureKind

/** The clip has no text to copy (not text, still encrypted, or gone from the recent list). */
class EmptyClipException : Exception()

/** The copy window lost its focus before the clipboard could be written. */
class UnfocusedWindowException : Exception()
