package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

/** A cache refresh asked for under [id]; a later request supersedes it (TaskAction cases 18, 19). */
class SyncRequest(val id: Long)

/**
 * The local file state's manager ([FileEntry2] is the one built): its session store, the lock its
 * owner block is lifted under (ManualTransferSyncCoroutine case 2, DeferredTask kind 11), and the
 * numbering of its refresh requests: the one started last is the current one, so a superseded
 * request can tell it is stale by comparing its id with [currentId].
 */
abstract class CacheManager {
    /** The session store whose signed-in session owns the local state. */
    abstract val session: EncryptedSessionStore

    /** Serialises changes to the owner block of the local state. */
    val mutex = Mutex()

    private val lastId = AtomicLong()

    /** Starts a request that supersedes every earlier one. */
    fun newRequest(): SyncRequest = SyncRequest(lastId.incrementAndGet())

    fun currentId(): Long = lastId.get()
}

/** Runs the cache's refresh requests against [cache]. */
class SyncCoordinator(val cache: CacheManager)
