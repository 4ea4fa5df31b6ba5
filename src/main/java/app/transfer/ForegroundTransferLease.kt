/*
 * Immutable record of one foreground transfer's operation, owner, file name and direction.
 */
package app.transfer

import app.auth.Account

data class ForegroundTransferLease(
    val operationId: String,
    val owner: Account,
    val fileName: String,
    val isUpload: Boolean,
)
