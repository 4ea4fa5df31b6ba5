package com.pritabex.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/** A cleanup request's key: its id. */
val SyncRequest.key: Long get() = id

/** The state of one request key: the request submitted for it and the one last published. */
class SyncSnapshot(val id: Long) {
    var pending: SyncRequest? = null
    var published: SyncRequest? = null
}

/** Runs the updates a controller posts for a snapshot, and keeps the id of the last one. */
class StateSyncHost {
    @Volatile var lastPosted: Long? = null
        private set

    fun post(id: Long, update: () -> Any?) {
        lastPosted = id
        update()
    }
}

/**
 * Publishes cleanup requests one at a time (`ManualTransferE2eCoroutine` variant 11): a submitted
 * request waits in its key's snapshot, applying the snapshot makes it the [state], and publishing
 * records it as the snapshot's published request.
 */
class StateSyncController(val host: StateSyncHost = StateSyncHost()) {
    val mutex = Mutex()
    val state = MutableStateFlow<SyncRequest?>(null)
    private val snapshots = HashMap<Long, SyncSnapshot>()

    @Synchronized
    fun submit(request: SyncRequest) {
        snapshotFor(request.key).pending = request
    }

    @Synchronized
    fun snapshotFor(key: Long): SyncSnapshot = snapshots.getOrPut(key) { SyncSnapshot(key) }

    /** Makes the snapshot's waiting request the state. */
    fun apply(snapshot: SyncSnapshot) {
        snapshot.pending?.let { state.value = it }
    }

    fun publish(snapshot: SyncSnapshot, onPublished: (Any?) -> Any?) {
        onPublished(snapshot)
    }

    /** Drops a published snapshot's waiting request. */
    @Synchronized
    fun settle(id: Long) {
        snapshots[id]?.let { if (it.published === it.pending) it.pending = null }
    }
}

/** Kind 2: the posted update that settles a published snapshot. */
class SyncStateUpdate(private val controller: StateSyncController, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        controller.host.lastPosted?.let(controller::settle)
        return Unit
    }
}
