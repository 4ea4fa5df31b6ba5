package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by id alone, so one id cannot exist under two ownerScopes; a REPLACE upsert overwrites the
 * other scope's row.
 */
@Entity(tableName = "cached_files")
data class CachedFile(
    @PrimaryKey val id: String,
    val relativePath: String?,
    val originalFileName: String?,
    val size: Long,
    val contentHash: String?,
    val version: Int,
    val uploadedAtUtc: String?,
    val isDeleted: Boolean,
    val folderId: String?,
    val isDownloaded: Boolean = false,
    val localPath: String? = null,
    val isNew: Boolean = true,
    val locallyDismissed: Boolean = false,
    // Per-user namespace of the row; "" marks rows not yet assigned to an owner.
    val ownerScope: String = "",
    val receiverDeviceId: String? = null
)
