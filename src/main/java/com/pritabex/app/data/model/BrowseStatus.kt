/*
 * Carries a request's status, success flag, optional error, entries and file details; fileSha256
 * is null when a caller omits it.
 */
package com.pritabex.app.data.model

data class BrowseStatus(
    val requestId: String,
    val status: String,
    val ok: Boolean,
    val error: String?,
    val entries: List<BrowseEntry>?,
    val fileName: String?,
    val fileSizeBytes: Long?,
    val fileSha256: String? = null
)
