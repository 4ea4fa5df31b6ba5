package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem

/** The outbox bundle a manual-outbox cleanup names ([SyncRequest.bundle]); its token is the rows' bundle id. */
class OutboxBundleRef(private val bundleId: String) {
    fun token(): String = bundleId
}

/** When [manualOutboxCleanup] leaves a bundle's outbox copies alone. */
object OutboxPolicy {
    private val handedOver = setOf("sent", "delivered")

    /**
     * A bundle is skipped when it has no rows, or when any row is not of [bundle] or not yet handed
     * to the relay: a retry of that row still reads its copy.
     */
    fun shouldSkip(bundle: OutboxBundleRef, entries: List<OutboxItem>): Boolean =
        entries.isEmpty() || entries.any { it.bundleId != bundle.token() || it.status !in handedOver }
}
