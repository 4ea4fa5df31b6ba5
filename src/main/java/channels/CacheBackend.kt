package channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator

/**
 * kotlinx.coroutines' Channel under its minified name, as `SnapshotSyncController` holds its
 * snapshot requests (a conflated channel that its loop, `tasks.SuspendTask` kind 9, drains).
 */
class CacheBackend(private val channel: Channel<Any?>) {
    /**
     * SendChannel.close(cause) under its minified name: `SnapshotSyncController.emitSnapshot` calls
     * it with no cause, so the loop persists what is still pending and ends.
     */
    fun offer(cause: Throwable?): Boolean = channel.close(cause)

    /** Asks for a snapshot; requests not yet taken by the loop merge into one. */
    fun trySend(request: Any?): Boolean = channel.trySend(request).isSuccess

    operator fun iterator(): ChannelIterator<Any?> = channel.iterator()
}
