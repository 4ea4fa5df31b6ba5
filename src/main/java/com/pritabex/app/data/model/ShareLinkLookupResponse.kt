/*
 * Share link lookup result: a status, encryption version 0 unless given, and optional token, hash,
 * timestamps and recipient.
 */
package com.pritabex.app.data.model

data class ShareLinkLookupResponse(
    val status: String,
    val encryptionVersion: Int = 0,
    val activityId: String? = null,
    val token: String? = null,
    val contentHash: String? = null,
    val createdAtUtc: String? = null,
    val expiresAtUtc: String? = null,
    val recipientEmail: String? = null,
)
