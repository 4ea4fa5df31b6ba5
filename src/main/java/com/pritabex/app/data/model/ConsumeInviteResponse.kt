/*
 * Result of consuming an invite: a required status, plus join request, poll token, folder, device
 * tokens and wrapped folder key only when set.
 */
package com.pritabex.app.data.model

data class ConsumeInviteResponse(
    val status: String,
    val joinRequestId: String? = null,
    val pollToken: String? = null,
    val folderId: String? = null,
    val device: DeviceTokenInfo? = null,
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null,
    val membershipStatus: String? = null,
)
