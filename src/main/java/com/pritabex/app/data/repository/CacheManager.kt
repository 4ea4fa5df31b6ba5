package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore
import com.pritabex.app.data.db.OutboxDao
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A cache refresh asked for under [id]; a later request supersedes it (TaskAction cases 18, 19). */
class SyncRequest(val id: Long) {
    private var sentBundle: OutboxBundleRef? = null
    /** The account whose outbox copies a cleanup may delete. */
    var ownerId: String? = null
        private set
    /** The cleanup's file prefix: it deletes `queued_<prefix>_<index>` for index below [maxCount]. */
    var prefix: String = ""
        private set
    var maxCount: Int = 0
        private set

    /** A manual-outbox cleanup of the sent [bundle] ([manualOutboxCleanup]). */
    constructor(bundle: OutboxBundleRef, ownerId: String?, prefix: String, maxCount: Int) : this(0L) {
        sentBundle = bundle
        this.ownerId = ownerId
        this.prefix = prefix
        this.maxCount = maxCount
    }

    fun bundle(): OutboxBundleRef = checkNotNull(sentBundle) { "not a cleanup request" }
}

/**
 * The local file state's manager ([FileEntry2] is the one built): its session store, the lock its
 * owner block is lifted under (ManualTransferSyncCoroutine case 2, DeferredTask kind 11), and the
 * numbering of its refresh requests: the one started last is the current one, so a superseded
 * request can tell it is stale by comparing its id with [currentId].
 */
open class CacheManager() {
    /** The session store whose signed-in session owns the local state. */
    open val session: EncryptedSessionStore get() = error("no session store")

    /** Serialises changes to the owner block of the local state. */
    val mutex = Mutex()

    private val lastId = AtomicLong()
    private val retryLocks = ConcurrentHashMap<String, Mutex>()
    private var dao: OutboxDao? = null
    private var batchRepository: BatchRepository2? = null

    /** The manual-outbox cleanup's view: the rows of [outboxDao] and the deletion of [batches] ([manualOutboxCleanup]). */
    constructor(outboxDao: OutboxDao, batches: BatchRepository2) : this() {
        dao = outboxDao
        batchRepository = batches
    }

    open val outboxDao: OutboxDao get() = checkNotNull(dao) { "no outbox" }
    val batches: BatchRepository2 get() = checkNotNull(batchRepository) { "no batches" }

    /**
     * Runs [block] under [key]'s lock, so attempts under one key never overlap; a failed run is
     * tried again, [RETRY_TRIES] runs in all, 1 s and then 2 s apart, and the last failure is thrown.
     */
    suspend fun <T> runWithRetry(key: String, block: suspend () -> T): T =
        retryLocks.getOrPut(key) { Mutex() }.withLock {
            repeat(RETRY_TRIES - 1) { failed ->
                try {
                    return@withLock block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    delay(1000L * (failed + 1))
                }
            }
            block()
        }

    /** Starts a request that supersedes every earlier one. */
    fun newRequest(): SyncRequest = SyncRequest(lastId.incrementAndGet())

    fun currentId(): Long = lastId.get()

    companion object {
        const val RETRY_TRIES = 3
    }
}

/** Runs the cache's refresh requests against [cache]. */
class SyncCoordinator(val cache: CacheManager)
