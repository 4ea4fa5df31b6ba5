/*
 * Holds a device-grant mutation's status, join request, target device, grant epoch and key-set
 * hash.
 */
package com.pritabex.app.data.model

data class ContactClipboardDeviceGrantMutationResponse(
    val status: String,
    val joinRequestId: String,
    val targetDeviceId: String,
    val grantEpoch: Long,
    val keySetHash: String
)
