package com.pritabex.app.data.repository

/** The signed-in user and device with the device's display name. */
data class DeviceIdentity(val userId: String, val deviceId: String, val deviceName: String)
