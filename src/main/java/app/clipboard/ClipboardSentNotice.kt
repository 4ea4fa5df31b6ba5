package app.clipboard

/**
 * What the snackbar says after a send: to one device, to several ([ToDevicesEvent]), or to devices
 * that are offline ([OfflineDevice], one by name).
 */
interface ClipboardSentNotice {
    data class ToDevice(val name: String) : ClipboardSentNotice
    data object OfflineDevices : ClipboardSentNotice
}

/** The sent notice as the first commit's state names it. */
typealias ClipboardDeviceTarget = ClipboardSentNotice

/** The message without its "[publish_unconfirmed]" diagnostic tag. */
fun String.stripPublishUnconfirmedTag(): String = replace("[publish_unconfirmed]", "").trim()
