/*
 * Identity and tokens issued to one device: ids, name, access and refresh tokens.
 */
package com.pritabex.app.data.model

data class DeviceTokenInfo(
    val deviceId: String,
    val deviceName: String,
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
)
