/*
 * Records an acknowledgement from a device; every field, including the UTC time string, may be
 * null.
 */
package com.pritabex.app.data.model

data class TransferAck(
    val deviceId: String?,
    val deviceName: String?,
    val ackedAtUtc: String?
)
