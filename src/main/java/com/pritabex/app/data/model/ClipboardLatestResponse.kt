/*
 * Latest clipboard entry, carrying either text or a Base64 payload, optionally encrypted under
 * keyVersion. richHtml and isRich are marked @Transient and default to null and false.
 */
package com.pritabex.app.data.model

data class ClipboardLatestResponse(
    val id: Long,
    val originPlatform: String?,
    val originDeviceId: String?,
    val contentType: String?,
    val text: String?,
    val payloadBase64: String?,
    val createdAtUtc: String?,
    val encrypted: Boolean = false,
    val clientEventId: String? = null,
    val keyVersion: Int = 0,
    @Transient
    val richHtml: String? = null,
    @Transient
    val isRich: Boolean = false,
)
