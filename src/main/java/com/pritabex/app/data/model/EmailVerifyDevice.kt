/*
 * The device sent with email verification: id and name, optional keys and key proof, and
 * capability flags false unless set.
 */
package com.pritabex.app.data.model

data class EmailVerifyDevice(
    val deviceId: String,
    val deviceName: String,
    val publicKey: String? = null,
    val encryptionPublicKey: String? = null,
    val supportsE2ee: Boolean = false,
    val supportsLinking: Boolean = false,
    val keyProofPayload: String? = null,
)
