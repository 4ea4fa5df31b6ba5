/*
 * Summary of a share link for listing, with its local share URL when set.
 */
package com.pritabex.app.data.model

data class ShareLinkSummary(
    val id: String,
    val fileName: String,
    val sizeBytes: Long,
    val createdAtUtc: String,
    val expiresAtUtc: String,
    val revokedAtUtc: String? = null,
    val localShareUrl: String? = null,
)
