package com.pritabex.app.data.db

/**
 * The outbox row of one file of a batch as the first commit's batch preparation names it: [id] is
 * the row id (and the staged copy's name), [batchId] the bundle the batch's rows share, and the
 * recipient an own device (a blank [recipientName] is no name). The row has no chunk-count or MIME column: a batch file goes up in one
 * part ([chunkCount] must be 1) and its type is read from its name when it is opened.
 */
fun OutboxItem(
    id: String,
    fileName: String,
    displayName: String,
    sizeBytes: Long,
    createdAt: String,
    chunkCount: Int,
    status: String,
    batchId: String,
    recipientDeviceId: String,
    localPath: String,
    recipientName: String,
    @Suppress("UNUSED_PARAMETER") mimeType: String?,
): OutboxItem {
    require(chunkCount == 1) { "A batch file is sent in one part" }
    return OutboxItem(
        fileRecordId = id, relativePath = displayName, originalFileName = fileName, sizeBytes = sizeBytes,
        uploadedAtUtc = createdAt, ackCount = 0, deviceCount = 1, status = status, bundleId = batchId,
        targetDeviceId = recipientDeviceId, targetRecipientUserId = null, localPath = localPath, progressPercent = 0,
        errorMessage = null, targetDeviceName = recipientName.ifBlank { null }, deliveredAtUtc = null, sourceUri = null,
        locallyDismissed = false, expiresAtUtc = null, relayOutcome = "",
    )
}
