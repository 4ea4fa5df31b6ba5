/*
 * Data class of three non-null strings: inviteId, expiresAtUtc and joinUrl.
 */
package com.pritabex.app.data.model

data class CreateAccountScopeInviteResponse(
    val inviteId: String,
    val expiresAtUtc: String,
    val joinUrl: String
)
