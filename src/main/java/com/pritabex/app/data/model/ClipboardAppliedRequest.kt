package com.pritabex.app.data.model

/**
 * Sent without receiverPlatform, the request names "android" as the receiving platform.
 */
data class ClipboardAppliedRequest(
    val eventId: Long,
    val receiverPlatform: String = "android",
    val receiverDeviceId: String,
    val contentType: String? = null,
    val appliedFormat: String? = null,
)
