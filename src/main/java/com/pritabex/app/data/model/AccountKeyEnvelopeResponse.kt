/*
 * An account key sealed for one recipient key revision: ephemeral public key, nonce and
 * ciphertext, with fingerprints that may be null.
 */
package com.pritabex.app.data.model

data class AccountKeyEnvelopeResponse(
    val keyVersion: Int,
    val recipientPublicKeyRevision: Long,
    val recipientPublicKeyFingerprint: String?,
    val ephemeralPublicKey: String,
    val ciphertext: String,
    val nonce: String,
    val envelopeFingerprint: String?,
)
