/*
 * Reply to an upload begin, giving the upload id, the chunk size in bytes and the total chunk
 * count.
 */
package com.pritabex.app.data.model

data class ShareLinkUploadBeginResponse(
    val uploadId: String,
    val chunkSizeBytes: Long,
    val totalChunks: Int
)
