/*
 * Carries two failure lists; the single-list constructor leaves failedFiles empty.
 */
package com.pritabex.app.data.repository

data class AutoDownloadResult(
    val failedTransferIds: List<String>,
    val failedFiles: List<String>,
) {
    constructor(failedTransferIds: List<String>) : this(failedTransferIds, emptyList())
}
