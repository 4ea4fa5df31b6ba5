/*
 * Couples an outcome string with a binding that may be null.
 */
package com.pritabex.app.data.model

data class ManualOwnBatchAdmittedLookup(
    val outcome: String,
    val binding: ManualOwnBatchAdmittedBinding?
)
