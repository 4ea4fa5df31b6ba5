package com.pritabex.app.data.repository

/** SHA-256 (Base64) and byte count of a file as it was read. */
data class BatchSizeInfo(val hash: String, val size: Long) {
    // The name ShareLinkCleanupStep reads.
    @JvmField val sizeBytes: Long = size
}
