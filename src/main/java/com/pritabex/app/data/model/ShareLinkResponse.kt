/*
 * A created share link: token, file name and size, download limit and count, UTC times, recipient,
 * encryption version 0 unless given.
 */
package com.pritabex.app.data.model

data class ShareLinkResponse(
    val id: String,
    val token: String,
    val fileName: String,
    val sizeBytes: Long,
    val contentHash: String?,
    val maxDownloads: Int?,
    val downloadCount: Int,
    val createdAtUtc: String,
    val expiresAtUtc: String,
    val recipientEmail: String?,
    val revokedAtUtc: String? = null,
    val encryptionVersion: Int = 0,
)
