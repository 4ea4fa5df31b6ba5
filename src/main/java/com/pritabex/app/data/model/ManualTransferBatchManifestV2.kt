/*
 * Immutable value holder for one transfer batch manifest, which nests its slots as a list.
 */
package com.pritabex.app.data.model

/**
 * Timestamps and status stay raw strings; equals, hashCode and copy come from the data class.
 */
data class ManualTransferBatchManifestV2(
val protocolVersion: Int,
val batchId: String,
val clientBatchId: String,
val manifestIdentity: String,
val manifestRevision: Long,
val originalItemCount: Int,
val availableCount: Int,
val ownerAccountId: String,
val senderDeviceId: String,
val senderDeviceName: String?,
val receiverDeviceId: String,
val createdAtUtc: String,
val expiresAtUtc: String,
val status: String,
val slots: List<ManualTransferBatchSlotV2>
)
