/*
 * Holds one uploaded file's path, size, hash, uploader and acknowledgement counts.
 */
package com.pritabex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only fileRecordId carries an explicit JSON key; the rest map by property name.
 */
data class TransferRecord(
    val id: String?,
    @SerializedName("fileRecordId")
    val fileRecordId: String?,
    val relativePath: String?,
    val originalFileName: String?,
    val sizeBytes: Long,
    val contentHash: String?,
    val uploadedAtUtc: String?,
    val uploadedByDeviceId: String?,
    val uploadedByDeviceName: String?,
    val ackCount: Int,
    val deviceCount: Int
)
