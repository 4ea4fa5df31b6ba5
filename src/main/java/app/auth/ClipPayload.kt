package app.auth

/** What the clipboard holds when it is read for sending: rich text or a PNG image. */
sealed interface ClipPayload
