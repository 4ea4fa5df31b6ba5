package com.pritabex.app.data.repository

/**
 * A share link this device created, as [ShareLinkCleanupStep] hands it to [E2eKeyStore.submit]:
 * the owning account, the link, the file's name and size, and the browser URL with its key.
 */
class TransferEvent(
    val accountId: String,
    val linkId: String,
    val fileName: String,
    val sizeBytes: Long,
    val url: String,
)
