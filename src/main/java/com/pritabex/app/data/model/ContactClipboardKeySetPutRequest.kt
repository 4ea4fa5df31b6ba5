package com.pritabex.app.data.model

/**
 * initialOfferAbsenceConfirmed defaults to true, so callers omitting it still send true.
 */
data class ContactClipboardKeySetPutRequest(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: String,
    val signingPublicKey: String,
    val selfSignature: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val initialOfferAbsenceConfirmed: Boolean = true,
)
