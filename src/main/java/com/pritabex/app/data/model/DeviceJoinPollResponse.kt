/*
 * Poll result for a device join: a status, then optionally device tokens, folder, account email
 * and wrapped folder key.
 */
package com.pritabex.app.data.model

data class DeviceJoinPollResponse(
    val status: String,
    val device: DeviceTokenInfo? = null,
    val folderId: String? = null,
    val accountEmail: String? = null,
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null,
)
