package com.pritabex.app.data.repository

import java.util.concurrent.atomic.AtomicLong

/** A cache refresh asked for under [id]; a later request supersedes it (TaskAction cases 18, 19). */
class SyncRequest(val id: Long)

/**
 * Numbers the cache's refresh requests: the one started last is the current one, so a superseded
 * request can tell it is stale by comparing its id with [currentId].
 */
class CacheManager {
    private val lastId = AtomicLong()

    /** Starts a request that supersedes every earlier one. */
    fun newRequest(): SyncRequest = SyncRequest(lastId.incrementAndGet())

    fun currentId(): Long = lastId.get()
}

/** Runs the cache's refresh requests against [cache]. */
class SyncCoordinator(val cache: CacheManager)
