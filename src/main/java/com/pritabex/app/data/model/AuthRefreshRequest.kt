/*
 * Refresh request pairing the stored refresh token with the device it belongs to.
 */
package com.pritabex.app.data.model

data class AuthRefreshRequest(val refreshToken: String, val deviceId: String)
