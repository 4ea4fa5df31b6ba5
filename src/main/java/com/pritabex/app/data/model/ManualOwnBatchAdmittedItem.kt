/*
 * Pairs an item index with its admission digest string; both fields are required.
 */
package com.pritabex.app.data.model

data class ManualOwnBatchAdmittedItem(
    val index: Int,
    val admissionDigest: String
)
