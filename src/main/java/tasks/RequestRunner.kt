package tasks

import kotlinx.coroutines.CompletableDeferred

/**
 * Runs one block per request id at a time: a second call for the same id while one runs waits for
 * that run's result. [onDone] gets the result of the run this call started.
 */
object RequestRunner {
    private val running = HashMap<String, CompletableDeferred<Any?>>()

    suspend fun awaitResult(requestId: String, block: suspend () -> Any?, onDone: (Any?) -> Unit): Any? {
        val own = CompletableDeferred<Any?>()
        val active = synchronized(running) { running[requestId] ?: own.also { running[requestId] = it } }
        if (active !== own) return active.await()
        try {
            val result = block()
            own.complete(result)
            onDone(result)
            return result
        } catch (e: Throwable) {
            own.completeExceptionally(e)
            throw e
        } finally {
            synchronized(running) { running.remove(requestId) }
        }
    }
}
