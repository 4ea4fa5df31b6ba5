package com.pritabex.app.data.repository

import app.auth.Account

// Awaits the deliveries for the session that withCurrentSession hands in.
class BatchWriteLambda(private val owner: ClipboardRepository, private val probe: Long, private val writeEvents: List<String>, private val limit: Int, private val pingSpan: Long) {
    suspend operator fun invoke(writeSession: Account): DeliveryResult {
        return owner.awaitDeliveries(writeSession, probe, writeEvents, limit, pingSpan)
    }
}
