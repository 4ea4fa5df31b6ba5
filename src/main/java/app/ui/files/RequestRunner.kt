package app.ui.files

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs one block per request at a time: a second call for the same request (id, server and token)
 * while one runs waits for that run's result instead of starting its own. [onDone] gets the
 * result of the run this call started.
 */
object RequestRunner {
    private val running = HashMap<String, CompletableDeferred<Any?>>()

    suspend fun execute(
        id: String,
        host: String,
        code: String,
        block: suspend (CoroutineScope) -> Any?,
        onDone: (Any?) -> Unit,
    ): Any? {
        val key = "$host|$id|$code"
        val own = CompletableDeferred<Any?>()
        val active = synchronized(running) { running[key] ?: own.also { running[key] = it } }
        if (active !== own) return active.await()
        try {
            val result = coroutineScope { block(this) }
            own.complete(result)
            onDone(result)
            return result
        } catch (e: Throwable) {
            own.completeExceptionally(e)
            throw e
        } finally {
            synchronized(running) { running.remove(key) }
        }
    }
}
