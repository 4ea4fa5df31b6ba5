package com.pritabex.app.data.db

import androidx.room.Entity

/**
 * A chunked share-link upload in progress, kept so it can resume; uploadId and the chunk figures
 * are set once the server has begun the upload.
 */
@Entity(tableName = "share_link_upload_intents", primaryKeys = ["operationId", "ownerAccountId"])
data class ShareLinkUploadIntent(
    val operationId: String,
    val ownerAccountId: String,
    val contentHash: String,
    val fileName: String,
    val sizeBytes: Long,
    val expiresInHours: Int,
    val maxDownloads: Int?,
    val recipientEmail: String?,
    val uploadId: String?,
    val chunkSizeBytes: Long?,
    val totalChunks: Int?,
    val status: String,
    val createdAtUtc: String,
    val updatedAtUtc: String,
    val lastError: String?,
)
