package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

/**
 * A file transfer between contacts as the relay lists it. For an end-to-end transfer, e2e holds
 * the key envelope and e2eDigest its digest; sizeBytes and contentHash are then the wire values
 * until the envelope is opened.
 */
data class ManualTransferDto(
    val id: String,
    val e2e: ManualTransferKeyEnvelope?,
    val e2eDigest: String?,
    val originalFileName: String,
    val sizeBytes: Long,
    val contentHash: String?,
    val batchIndex: Int?,
    val status: String,
    val receiverDeviceId: String,
    val note: String?,
    val counterpartUserId: String?,
)
