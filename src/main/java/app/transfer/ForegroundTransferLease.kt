package app.transfer

/**
 * Links a transfer operation and file name to its owner. isUpload gives the direction.
 */
data class ForegroundTransferLease(
    val operationId: String,
    val owner: ServiceOwner,
    val fileName: String,
    val isUpload: Boolean,
)
