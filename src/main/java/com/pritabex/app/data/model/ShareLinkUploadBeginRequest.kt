/*
 * Request body that starts a chunked share-link upload; only fileName and sizeBytes must be given,
 * and encryptionVersion defaults to 0.
 */
package com.pritabex.app.data.model

data class ShareLinkUploadBeginRequest(
    val fileName: String,
    val sizeBytes: Long,
    val expiresInHours: Int? = null,
    val maxDownloads: Int? = null,
    val recipientEmail: String? = null,
    val chunkSizeBytes: Long? = null,
    val operationId: String? = null,
    val contentHash: String? = null,
    val encryptionVersion: Int = 0
)
