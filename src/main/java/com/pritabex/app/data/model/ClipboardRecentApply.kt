/*
 * Records that the clipboard event with eventId was applied, with a nullable receiver platform,
 * device, content type and apply time.
 */
package com.pritabex.app.data.model

data class ClipboardRecentApply(
    val eventId: Long,
    val receiverPlatform: String?,
    val receiverDeviceId: String?,
    val contentType: String?,
    val appliedAtUtc: String?,
)
