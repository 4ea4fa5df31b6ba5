package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One outgoing file or batch member. bundleId carries the batch state in its prefix
 * ('batch:pending:', 'batch:ready:', ...).
 */
@Entity(tableName = "outbox_items")
data class OutboxItem(
    @PrimaryKey val fileRecordId: String,
    val relativePath: String?,
    val originalFileName: String?,
    val sizeBytes: Long,
    val uploadedAtUtc: String?,
    val ackCount: Int,
    val deviceCount: Int,
    val status: String,
    val bundleId: String?,
    val targetDeviceId: String?,
    val targetRecipientUserId: String?,
    val localPath: String?,
    val progressPercent: Int,
    val errorMessage: String?,
    val targetDeviceName: String?,
    val deliveredAtUtc: String?,
    val sourceUri: String?,
    val locallyDismissed: Boolean,
    val expiresAtUtc: String?,
    val relayOutcome: String,
)
