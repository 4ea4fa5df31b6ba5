package parallel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ParallelWork {
    /**
     * Runs [task] on each of [items], at most [limit] at a time, and hands the results, in the
     * order of [items], to [collect]; its value is the result.
     */
    suspend fun <T, R> forEachLimited(
        items: List<T>,
        limit: Int,
        task: suspend (T) -> R,
        collect: (List<R>) -> Any?,
    ): Any? = coroutineScope {
        val permits = Semaphore(limit.coerceAtLeast(1))
        collect(items.map { item -> async { permits.withPermit { task(item) } } }.awaitAll())
    }
}
