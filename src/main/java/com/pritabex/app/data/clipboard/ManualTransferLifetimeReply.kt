/*
 * Pairs a protocol version number with a nullable selected lifetime profile string.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferLifetimeReply(
    val protocolVersion: Int,
    val selectedLifetimeProfile: String?
)
