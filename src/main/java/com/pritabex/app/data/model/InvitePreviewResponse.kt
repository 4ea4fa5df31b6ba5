/*
 * Immutable invite preview; inviteId and status are required, and scope defaults to null when
 * omitted.
 */
package com.pritabex.app.data.model

data class InvitePreviewResponse(
    val inviteId: String,
    val status: String,
    val folderDisplayName: String?,
    val createdByDeviceName: String?,
    val expiresAtUtc: String?,
    val scope: String? = null,
)
