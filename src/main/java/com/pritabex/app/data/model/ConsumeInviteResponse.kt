package com.pritabex.app.data.model

/**
 * status "pending_approval" carries the join request, its poll token and folder; otherwise the
 * device is joined at once and device holds its tokens.
 */
data class ConsumeInviteResponse(
    val status: String,
    val joinRequestId: String?,
    val pollToken: String?,
    val folderId: String?,
    val device: DeviceTokenInfo?,
    val membershipStatus: String?,
    val e2eFolderKeyCiphertext: String?,
    val e2eFolderKeyNonce: String?,
)
