package com.pritabex.app.data.repository

/**
 * Names an outbox batch; [OutboxBundleLookup] reads its items by [bundleId].
 */
interface ItemKey {
    fun bundleId(): String
}
