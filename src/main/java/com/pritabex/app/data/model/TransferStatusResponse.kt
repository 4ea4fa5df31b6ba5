/*
 * Reports one upload record's file details with a nullable list of acknowledgements.
 */
package com.pritabex.app.data.model

data class TransferStatusResponse(
    val recordId: String?,
    val relativePath: String?,
    val originalFileName: String?,
    val sizeBytes: Long,
    val uploadedAtUtc: String?,
    val acks: List<TransferAck>?
)
