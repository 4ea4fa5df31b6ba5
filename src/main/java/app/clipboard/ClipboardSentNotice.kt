package app.clipboard

/** What the snackbar says after a send: to one device, to several, or to devices that are offline. */
sealed interface ClipboardSentNotice {
    data class ToDevice(val name: String) : ClipboardSentNotice
    data class ToDevices(val count: Int) : ClipboardSentNotice
    data class OfflineDevice(val name: String) : ClipboardSentNotice
    data object OfflineDevices : ClipboardSentNotice
}

/** The message without its "[publish_unconfirmed]" diagnostic tag. */
fun String.stripPublishUnconfirmedTag(): String = replace("[publish_unconfirmed]", "").trim()
