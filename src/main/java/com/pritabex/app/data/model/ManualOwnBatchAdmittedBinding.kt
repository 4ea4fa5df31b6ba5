/*
 * Immutable record that ties a batch and its client batch id to a receiver device, its public key
 * and key revision, sender and recipient roots, and a list of items. Every field is non-null here,
 * though the lookup that wraps it may hold no binding.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferRoot

data class ManualOwnBatchAdmittedBinding(
    val apiVersion: Int,
    val relay: String,
    val batchId: String,
    val clientBatchId: String,
    val receiverDeviceId: String,
    val sender: ManualTransferRoot,
    val recipient: ManualTransferRoot,
    val receiverPublicKey: String,
    val receiverKeyRevision: Long,
    val status: String,
    val expiresAtUtc: String,
    val items: List<ManualOwnBatchAdmittedItem>
)
