/*
 * Fetches outbox rows by the bundle id of the shared item key reference.
 */
package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref

internal class OutboxBundleLookup(private val repository: BatchRepository, private val ref: Ref.ObjectRef<ItemKey>) {
    suspend fun lookup(): Any? {
        // The reference is read at call time, so it sees any later reassignment.
        val s = ref.element.bundleId()
        return repository.outboxDao.getByBundleId(s)
    }
}
