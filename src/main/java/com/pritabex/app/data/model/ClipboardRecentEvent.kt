package com.pritabex.app.data.model

import kotlin.jvm.Transient

/**
 * sanitizedHtml and richFormatExpected are JVM-transient, so serializers that skip transient
 * fields never send or read them.
 */
data class ClipboardRecentEvent(
    val id: Long,
    val originPlatform: String?,
    val originDeviceId: String?,
    val contentType: String?,
    val text: String?,
    val textPreview: String?,
    val textLength: Int,
    val payloadBase64Length: Int,
    val createdAtUtc: String?,
    val payloadBase64: String? = null,
    val clientEventId: String? = null,
    val keyVersion: Int = 0,
    val recipientDeviceIds: List<String> = emptyList(),
    val saveToHistory: Boolean? = null,
    val encrypted: Boolean = false,
    @Transient val sanitizedHtml: String? = null,
    @Transient val richFormatExpected: Boolean = false
)
