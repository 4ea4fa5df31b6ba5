package app.transfer

import androidx.work.WorkManager
import app.clipboard.codec.ClipboardExecutors
import app.startup.StartupTask
import com.pritabex.app.data.repository.UploadTask
import java.util.UUID

class ShareQueueDispatcher(
    private val queue: ClipboardExecutors,
) {
    var pendingSuccess: Boolean? = null
    var flushing = false
    /**
     * Callbacks carrying a different generation return without acting.
     */
    var generation = 0L
    val callbacks = ArrayList<() -> Unit>()

    fun scheduleComplete(generation: Long, success: Boolean) {
        if (generation != this.generation) return
        val complete = { onWorkDone(generation) }
        queue.executorService.execute(
            BackgroundTask(
                { queue.context.markShareTransferQueued(success) },
                "enqueue",
                queue.executor,
                complete,
            ),
        )
    }

    /**
     * Ids are handled one at a time: each task's completion schedules the next. An empty iterator
     * goes straight to completion.
     */
    fun processIds(
        iterator: Iterator<UUID>,
        success: Boolean,
        generation: Long,
    ) {
        if (generation != this.generation) return

        if (!iterator.hasNext()) {
            scheduleComplete(generation, success)
            return
        }

        val clipId = iterator.next()
        val complete = { processIds(iterator, success, generation) }
        queue.executorService.execute(
            BackgroundTask(
                { UploadTask(queue.context, success, clipId).run() },
                "update",
                queue.executor,
                complete,
            ),
        )
    }

    fun onWorkDone(generation: Long) {
        if (generation != this.generation) return
        flushing = false
        flushPending()
        // Waiters run only when no new flush started and nothing is pending. The list is copied
        // and cleared first, so waiters added by a callback wait for the next pass.
        if (!flushing && pendingSuccess == null) {
            val waiters = callbacks.toList()
            callbacks.clear()
            waiters.forEach { it() }
        }
    }

    /**
     * Cancels the queue (local data reset): the new generation is stored and flush state reset
     * before the cancel task is built, so steps of earlier generations return without acting.
     */
    fun cancel() {
        val generation = this.generation + 1
        this.generation = generation
        pendingSuccess = null
        flushing = true
        queue.executorService.execute(
            BackgroundTask(
                { WorkManager.getInstance(queue.context).cancelUniqueWork("pritabex_manual_transfer_queue").result },
                "cancel",
                queue.executor,
                { onWorkDone(generation) },
            ),
        )
    }

    /** What the flush steps run on, under the names [QueryResultCallback] reads. */
    val executors: ClipboardExecutors get() = queue

    /** A flush that needs no ids: the queue is enqueued at once ([scheduleComplete]). */
    fun onResult(generation: Long, success: Boolean) = scheduleComplete(generation, success)

    /** The queue's unfinished work ids are loaded: each is handled in turn ([processIds]). */
    fun onIdsLoaded(ids: Iterator<UUID>, success: Boolean, generation: Long) = processIds(ids, success, generation)

    fun flushPending() {
        // At most one flush runs at a time; requests made meanwhile collect in pendingSuccess.
        if (flushing) return
        val success = pendingSuccess ?: return
        pendingSuccess = null
        flushing = true
        val generation = this.generation
        // Loads the queued ids, then walks them one by one before enqueueing.
        queue.executorService.execute(
            StartupTask(queue.context, queue.executor) { ids: List<UUID> ->
                processIds(ids.iterator(), success, generation)
            },
        )
    }
}
