/*
 * Data class pairing two non-null strings, status and transferId.
 */
package com.pritabex.app.data.model

data class ContactTransferMutationResponse(
    val status: String,
    val transferId: String,
)
