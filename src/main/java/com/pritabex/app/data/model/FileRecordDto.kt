/*
 * Describes one stored file record: id, size, version and deleted flag are always present, while
 * names, hash, timestamps and folder may be null.
 */
package com.pritabex.app.data.model

data class FileRecordDto(
    val id: String,
    val relativePath: String?,
    val originalFileName: String?,
    val storedFileName: String?,
    val size: Long,
    val contentHash: String?,
    val version: Int,
    val uploadedAtUtc: String?,
    val isDeleted: Boolean,
    val deletedAtUtc: String?,
    val folderId: String?
)
