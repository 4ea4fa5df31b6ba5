/*
 * Reports an event skipped on a device; receiverPlatform defaults to android.
 */
package com.pritabex.app.data.model

data class ClipboardSkippedRequest(
    val eventId: Long,
    val receiverPlatform: String = "android",
    val deviceId: String,
    val reason: String
)
