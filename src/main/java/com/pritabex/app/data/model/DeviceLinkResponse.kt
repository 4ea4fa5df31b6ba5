package com.pritabex.app.data.model

/**
 * A link for adding a device: the code to type, the URL behind the QR code and whether it is an
 * account-scope invite.
 */
data class DeviceLinkResponse(
    val linkId: String,
    val code: String,
    val pollToken: String,
    val authUrl: String,
    val expiresAtUtc: String,
    val isAccountScopeInvite: Boolean = false,
)
