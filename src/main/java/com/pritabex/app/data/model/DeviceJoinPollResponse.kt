package com.pritabex.app.data.model

/** A join request's state; once approved it carries the new device's tokens and folder key. */
data class DeviceJoinPollResponse(
    val status: String,
    val folderId: String?,
    val accountEmail: String?,
    val device: DeviceTokenInfo?,
    val e2eFolderKeyCiphertext: String?,
    val e2eFolderKeyNonce: String?,
)
