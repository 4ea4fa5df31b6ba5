package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A protected clip keeps its body only in encryptedBody; plainBody is then null.
 */
@Entity(tableName = "saved_clips")
data class SavedClip(
    @PrimaryKey val id: String,
    val title: String,
    val plainBody: String?,
    val encryptedBody: String?,
    val isProtected: Boolean,
    val isFavorite: Boolean,
    val createdAtUtc: String,
    val lastUsedAtUtc: String?,
    val useCount: Int,
)
