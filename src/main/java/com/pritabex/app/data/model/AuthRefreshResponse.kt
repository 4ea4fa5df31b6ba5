/*
 * New token pair from a refresh; the device and owner ids may be null.
 */
package com.pritabex.app.data.model

data class AuthRefreshResponse(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String?,
    val ownerUserId: String?,
)
