/*
 * Describes a chunked upload session's file, chunk size and progress.
 */
package com.pritabex.app.data.model

/**
 * sessionId is the sole non-nullable String field.
 */
data class UploadSessionResponse(
    val sessionId: String,
    val operationId: String?,
    val relativePath: String?,
    val originalFileName: String?,
    val contentHash: String?,
    val sizeBytes: Long,
    val chunkSizeBytes: Long,
    val totalChunks: Int,
    val uploadedChunks: Int,
    val state: String?
)
