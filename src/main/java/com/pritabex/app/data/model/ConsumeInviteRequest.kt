package com.pritabex.app.data.model

/**
 * Consumes an invite, by its id (from a link) or by code, for the joining device. accessToken is
 * sent only when the device already holds a session on the same server.
 */
data class ConsumeInviteRequest(
    val inviteId: String?,
    val secret: String?,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val joiningPlatform: String,
    val joiningPublicKey: String?,
    val accessToken: String?,
    val code: String?,
    val joiningE2ePublicKey: String?,
)
