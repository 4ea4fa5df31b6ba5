/*
 * Chunk index and counts are non-null Ints, while status and sessionId may be null.
 */
package com.pritabex.app.data.model

data class ChunkUploadResponse(
    val status: String?,
    val sessionId: String?,
    val chunkIndex: Int,
    val uploadedChunks: Int,
    val totalChunks: Int
)
