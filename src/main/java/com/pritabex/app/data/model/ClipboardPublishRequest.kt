/*
 * Holds one clipboard item to publish, as text or payloadBase64, with an optional key version and
 * recipient list; the defaults give an Android plain-text item saved to history.
 */
package com.pritabex.app.data.model

data class ClipboardPublishRequest(
    val originPlatform: String = "android",
    val deviceId: String,
    val contentType: String = "text/plain",
    val text: String? = null,
    val payloadBase64: String? = null,
    val encrypted: Boolean? = null,
    val clientEventId: String? = null,
    val keyVersion: Int? = null,
    val recipientDeviceIds: List<String>? = null,
    val saveToHistory: Boolean = true,
)
