/*
 * Describes a returned key set: the request's key fields plus a hash, directory revision, grant
 * epoch and state.
 */
package com.pritabex.app.data.model

data class ContactClipboardKeySetResponse(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: String,
    val signingPublicKey: String,
    val selfSignature: String,
    val keySetHash: String,
    val directoryRevision: Long,
    val grantEpoch: Long,
    val state: String,
)
