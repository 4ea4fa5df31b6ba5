/*
 * Wraps the list of batch target devices, which defaults to empty when none are passed.
 */
package com.pritabex.app.data.model

data class ManualTransferBatchTargetsResponse(
    val devices: List<ManualTransferBatchTarget> = emptyList()
)
