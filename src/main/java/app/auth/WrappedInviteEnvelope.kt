/*
 * Holds Base64 ciphertext and nonce together with the wrap secret.
 */
package app.auth

internal data class WrappedInviteEnvelope(
    val ciphertextBase64: String,
    val nonceBase64: String,
    val wrapSecret: String,
)
