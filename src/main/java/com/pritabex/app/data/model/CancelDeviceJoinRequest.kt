/*
 * Pairs a device id with a poll token; both are required, non-null strings.
 */
package com.pritabex.app.data.model

data class CancelDeviceJoinRequest(
    val deviceId: String,
    val pollToken: String
)
