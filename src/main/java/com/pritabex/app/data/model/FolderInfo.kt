/*
 * Immutable folder record; only folderId is required, and the other three fields may be null.
 */
package com.pritabex.app.data.model

data class FolderInfo(
    val folderId: String,
    val userId: String?,
    val displayName: String?,
    val defaultScope: String?
)
