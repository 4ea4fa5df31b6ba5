/*
 * Reports a clipboard event as applied; receiverPlatform defaults to "android", and the source and
 * type fields default to null.
 */
package com.pritabex.app.data.model

data class ClipboardAppliedRequest(
    val eventId: Long,
    val receiverPlatform: String = "android",
    val deviceId: String,
    val sourceDeviceId: String? = null,
    val contentType: String? = null,
    val kind: String? = null,
)
