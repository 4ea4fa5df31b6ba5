package com.pritabex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per account: the revision and allowed actions of its last stored contacts snapshot.
 */
@Entity(tableName = "contact_snapshot_meta")
data class ContactSnapshotMeta(
    @PrimaryKey @ColumnInfo(name = "ownerAccountId") val accountId: String,
    val snapshotRevision: Long,
    val generatedAtUtc: String,
    val fetchedAtUtc: String,
    val canCreateInvitation: Boolean,
    val canRemoveContact: Boolean,
    val canRenameContact: Boolean,
    val canShareFolder: Boolean,
)
