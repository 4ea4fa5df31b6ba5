/*
 * Holds a device id with its optional name and platform.
 */
package app.auth

data class DeviceLabelInput(val deviceId: String, val name: String?, val platform: String?)
