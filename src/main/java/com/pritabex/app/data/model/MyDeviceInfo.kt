/*
 * One of the account's devices as listed: platform, last seen time, revoked and online flags,
 * clipboard and E2E support, and optional E2E public key.
 */
package com.pritabex.app.data.model

data class MyDeviceInfo(
    val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean = false,
    val isOnline: Boolean = false,
    val clipboardEnabled: Boolean = true,
    val e2eSupported: Boolean = false,
    val clipboardE2eSupported: Boolean = false,
    val clipboardE2eReady: Boolean = false,
    val e2ePublicKey: String? = null,
)
