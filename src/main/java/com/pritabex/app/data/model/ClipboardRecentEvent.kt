package com.pritabex.app.data.model

import kotlin.jvm.Transient

/**
 * richHtml and isRich are JVM-transient, so serializers that skip transient
 * fields never send or read them.
 */
data class ClipboardRecentEvent(
    val id: Long,
    val originPlatform: String?,
    val originDeviceId: String?,
    val contentType: String?,
    val text: String?,
    val preview: String?,
    val textLength: Int,
    val payloadSize: Int,
    val createdAtUtc: String?,
    val payloadBase64: String? = null,
    val clientEventId: String? = null,
    val keyVersion: Int = 0,
    val recipientDeviceIds: List<String> = emptyList(),
    val saveToHistory: Boolean? = null,
    val encrypted: Boolean = false,
    @Transient val richHtml: String? = null,
    @Transient val isRich: Boolean = false
)
