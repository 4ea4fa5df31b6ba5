package com.pritabex.app.data.repository

import app.auth.Account

// Stores the session, then awaits its deliveries.
class BatchWriteLambda(private val owner: ClipboardRepository, private val probe: Long, private val writeEvents: List<*>, private val limit: Int, private val pingSpan: Long) {
    suspend operator fun invoke(writeSession: Account): Any? {
        // The session is saved before awaiting, so it is kept even if the wait fails.
        owner.tokenStore.save(writeSession)
        return owner.awaitDeliveries(writeSession, probe, writeEvents, limit, pingSpan)
    }
}
