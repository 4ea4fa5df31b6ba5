/*
 * Immutable holder for a contact key repair request: reset id, expected directory revision and
 * grant epoch, and rekey flag.
 */
package com.pritabex.app.data.clipboard

data class ContactKeyRepairIntent(
    val resetId: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val publishExistingRekey: Boolean,
)
