/*
 * Wraps a list of MyDeviceInfo entries, defaulting to an empty list when omitted.
 */
package com.pritabex.app.data.model

data class MyDevicesResponse(val devices: List<MyDeviceInfo> = emptyList())
