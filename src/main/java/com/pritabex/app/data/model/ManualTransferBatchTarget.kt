/*
 * Describes one device that a manual transfer batch can target; capabilities default to an empty
 * list.
 */
package com.pritabex.app.data.model

data class ManualTransferBatchTarget(
    val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val capabilities: List<String> = emptyList()
)
