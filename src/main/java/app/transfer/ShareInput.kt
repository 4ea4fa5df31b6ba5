package app.transfer

/** One item handed to the share target: [TextInput] or [UriInput]. */
sealed interface ShareInput
