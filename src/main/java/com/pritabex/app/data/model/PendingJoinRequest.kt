/*
 * Describes one device's pending join request; joiningE2ePublicKey is optional and defaults to
 * null.
 */
package com.pritabex.app.data.model

data class PendingJoinRequest(
    val joinRequestId: String,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val joiningPlatform: String,
    val createdAtUtc: String,
    val joiningE2ePublicKey: String? = null
)
