package app.clipboard

/**
 * A target known only by name, so two targets with the same name are equal.
 */
data class OfflineDevice(val name: String) : ClipboardDeviceTarget
