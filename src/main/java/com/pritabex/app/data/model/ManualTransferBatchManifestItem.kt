package com.pritabex.app.data.model

/**
 * One item of a manual-transfer batch manifest; [com.pritabex.app.data.repository.SortComparator]
 * kind 0 orders the items by [index].
 */
data class ManualTransferBatchManifestItem(
    val index: Int,
)
