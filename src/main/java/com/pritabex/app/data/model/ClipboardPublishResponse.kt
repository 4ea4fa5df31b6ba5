/*
 * Reply to a publish: a numeric event id, plus a nullable status, save time and content type.
 */
package com.pritabex.app.data.model

data class ClipboardPublishResponse(
    val status: String?,
    val eventId: Long,
    val savedAtUtc: String?,
    val contentType: String?,
)
