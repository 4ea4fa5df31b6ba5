/*
 * Pairs a device id with a Long cursor; neither field may be null.
 */
package com.pritabex.app.data.model

data class ChangeAckRequest(
    val deviceId: String,
    val cursor: Long
)
