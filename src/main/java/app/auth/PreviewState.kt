package app.auth

/** What a clip preview resolved to: the image's bytes or an error message. */
sealed interface PreviewState
