/*
 * Request body with the new name of a device.
 */
package com.pritabex.app.data.model

data class DeviceRenameRequest(val deviceName: String)
