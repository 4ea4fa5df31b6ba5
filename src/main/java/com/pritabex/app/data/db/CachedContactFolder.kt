/*
 * Room row for one shared folder in an account's cached snapshot, keyed by ownerAccountId (holding
 * accountId) and folderId together.
 */
package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "contact_folder_cache", primaryKeys = ["ownerAccountId", "folderId"])
data class CachedContactFolder(
    @ColumnInfo(name = "ownerAccountId") val accountId: String,
    val folderId: String,
    val displayName: String,
    val role: String,
    val membershipStatus: String,
    val isOwner: Boolean,
    val joinedAtUtc: String?,
)
