/*
 * Room entity for one journal row; updateIfRevision rewrites payload, revision and mac together.
 */
package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_clipboard_apply_journal")
data class ContactClipboardApplyJournalEntity(
    @PrimaryKey @ColumnInfo(name = "operation_id") val operationId: String,
    val payload: String,
    val revision: Long,
    val mac: String,
)
