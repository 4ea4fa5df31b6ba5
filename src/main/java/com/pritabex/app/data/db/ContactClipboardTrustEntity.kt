package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per trust scope; revision changes only through updateIfRevision's compare-and-set.
 */
@Entity(tableName = "contact_clipboard_trust")
data class ContactClipboardTrustEntity(
    @PrimaryKey @ColumnInfo(name = "scopeId") val scopeKey: String,
    val markerHash: String,
    val payload: String,
    val revision: Long,
    val mac: String,
)
