/*
 * Wraps RemoteDeviceInfo entries; unlike the other list wrappers, this list has no default.
 */
package com.pritabex.app.data.model

data class RemoteDevicesResponse(val devices: List<RemoteDeviceInfo>)
