package com.pritabex.app.data.repository

internal suspend fun manualOutboxCleanup(
    cacheManager: CacheManager,
    request: SyncRequest,
) {
    val entries = cacheManager.outboxDao.getByBundleId(request.bundle().token())
    if (OutboxPolicy.shouldSkip(request.bundle(), entries)) return
    // The deletion is BatchRepository2.cleanupManualOutbox, which a sent batch runs.
    cacheManager.batches.cleanupManualOutbox(entries, request.ownerId, request.prefix, request.maxCount)
}
