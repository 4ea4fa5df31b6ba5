package com.pritabex.app.data.repository

import java.io.File
import java.nio.file.Files

internal suspend fun manualOutboxCleanup(
    cacheManager: CacheManager,
    request: SyncRequest,
) {
    val entries = cacheManager.outboxDao.getByBundleId(request.bundle().token())
    if (OutboxPolicy.shouldSkip(request.bundle(), entries)) return
    val outboxDirectory = File(
        cacheManager.context.filesDir.canonicalFile,
        "manual-outbox",
    )
    // Nothing is deleted unless the directory path is already canonical and not a symbolic link.
    if (
        outboxDirectory.canonicalFile != outboxDirectory ||
        Files.isSymbolicLink(outboxDirectory.toPath())
    ) return
    val ownerId = request.ownerId
    entries.forEach { entry ->
        if (cacheManager.currentOwner() != ownerId) return
        val localPath = entry.localPath ?: return@forEach
        val local = File(localPath).absoluteFile ?: return@forEach
        // Only queued_<prefix>_<index> files placed directly in the outbox directory are removed.
        val expectedPrefix = "queued_${request.prefix}_"
        // With prefix "ab" and maxCount 5, "queued_ab_3" qualifies but "queued_ab_5" does not. A
        // non-numeric suffix gives null and fails the range check.
        val queuedIndex = local.name.removePrefix(expectedPrefix).toIntOrNull()
        val parentInsideQueue = local.parentFile?.canonicalFile == outboxDirectory &&
            !Files.isSymbolicLink(local.toPath()) &&
            local.canonicalFile == File(outboxDirectory, local.name)
        val belongsToRequest = parentInsideQueue &&
            local.name.startsWith(expectedPrefix) &&
            queuedIndex in 0 until request.maxCount
        if (!belongsToRequest) return@forEach
        if (cacheManager.currentOwner() != ownerId) return
        // A file that is already missing still has its path cleared. A non-file or a failed delete
        // keeps the record.
        if (local.exists() && (!local.isFile || !local.delete())) return@forEach
        if (cacheManager.currentOwner() != ownerId) return
        cacheManager.outboxDao.clearLocalPath(entry.fileRecordId)
    }
}
