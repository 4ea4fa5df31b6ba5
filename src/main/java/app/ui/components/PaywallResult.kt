package app.ui.components

/**
 * What the undo snackbar of a held key says ([KeyCollectingLambda]): the message for [key], such as
 * "Contact removed".
 */
fun interface PaywallResult {
    fun messageFor(key: Any): String
}
