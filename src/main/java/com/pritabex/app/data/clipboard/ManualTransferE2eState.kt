/*
 * Holds one device's end-to-end setup: protocol version, relay, root, device key and revision,
 * plus optional lifetime profile and owner.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferE2eState(
    val protocolVersion: Int,
    val relay: String,
    val root: ManualTransferRoot,
    val deviceId: String,
    val devicePublicKey: String,
    val deviceKeyRevision: Long,
    val selectedLifetimeProfile: String? = null,
    val ownerUserId: String? = null
)
