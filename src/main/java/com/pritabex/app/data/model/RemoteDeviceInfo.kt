package com.pritabex.app.data.model

/**
 * A null isBrowseOnline counts as offline for canBrowseRemotely; isOnline never affects browsing.
 */
data class RemoteDeviceInfo(
    val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean,
    val isOnline: Boolean,
    val isBrowseOnline: Boolean? = null
) {
    /** True when the device is not revoked and its browse presence is reported online. */
    val canBrowseRemotely: Boolean get() = !isRevoked && (isBrowseOnline == true)
}
