/*
 * Holds one page of batch manifests plus a nullable cursor id.
 */
package com.pritabex.app.data.model

data class ManualTransferBatchPageV2(
    val batches: List<ManualTransferBatchManifestV2>,
    val nextAfterBatchId: String?
)
