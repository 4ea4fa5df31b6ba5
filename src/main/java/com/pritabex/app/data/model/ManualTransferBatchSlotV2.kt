/*
 * Immutable record describing one slot inside a batch manifest.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

/**
 * Most fields are nullable, and noteText, e2e and e2eDigest default to null, so constructors may
 * omit them.
 */
data class ManualTransferBatchSlotV2(
    val index: Int,
    val transferId: String?,
    val fileName: String?,
    val sizeBytes: Long?,
    val contentHash: String?,
    val state: String,
    val stateRevision: Long,
    val noteText: String? = null,
    val e2e: ManualTransferKeyEnvelope? = null,
    val e2eDigest: String? = null
)
