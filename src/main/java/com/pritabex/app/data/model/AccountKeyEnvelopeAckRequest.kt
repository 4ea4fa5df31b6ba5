/*
 * Acknowledges one account key envelope by key version, envelope and public key fingerprints, and
 * recipient key revision.
 */
package com.pritabex.app.data.model

data class AccountKeyEnvelopeAckRequest(
    val keyVersion: Int,
    val envelopeFingerprint: String,
    val publicKeyFingerprint: String,
    val recipientPublicKeyRevision: Long,
)
