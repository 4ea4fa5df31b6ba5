package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * direction is "incoming" or "outgoing".
 */
@Entity(tableName = "contact_invitation_cache", primaryKeys = ["ownerAccountId", "id"])
data class CachedContactInvitation(
    @ColumnInfo(name = "ownerAccountId") val accountId: String,
    val id: String,
    val direction: String,
    val status: String,
    val counterpartUserId: String?,
    val counterpartDisplayName: String?,
    val createdAtUtc: String,
    val expiresAtUtc: String?,
)
