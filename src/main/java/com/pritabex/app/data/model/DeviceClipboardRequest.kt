/*
 * Turns clipboard sync on or off for a device.
 */
package com.pritabex.app.data.model

data class DeviceClipboardRequest(val enabled: Boolean)
