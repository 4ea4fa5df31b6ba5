/*
 * Holds a change with a non-null Long id and cursor; every other field, including fileRecord, may
 * be null.
 */
package com.pritabex.app.data.model

data class ChangeEvent(
    val id: Long,
    val cursor: Long,
    val relativePath: String?,
    val operationType: String?,
    val operationId: String?,
    val fileRecord: FileRecordDto?,
    val createdAtUtc: String?
)
