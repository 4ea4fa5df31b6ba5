/*
 * Room row for one contact in an account's cached snapshot; accountId is stored as ownerAccountId,
 * which together with contactUserId forms the key, so each account keeps its own copy.
 */
package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "contact_cache", primaryKeys = ["ownerAccountId", "contactUserId"])
data class CachedContact(
    @ColumnInfo(name = "ownerAccountId") val accountId: String,
    val contactUserId: String,
    val displayName: String,
    val nickname: String?,
    val status: String,
    val createdAtUtc: String,
    val acceptedAtUtc: String?,
    val revision: Long,
    val presenceState: String,
    val lastSeenBucket: String?,
)
