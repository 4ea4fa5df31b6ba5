package connectivity

import com.pritabex.app.data.repository.ClipboardPolicyCacheEntry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A repository's request gate: runs one block at a time and holds the clipboard policy last
 * fetched through it. [kind] names the repository that owns it; [locked] is the mutex's start state.
 */
class ConnectivityMonitor(val kind: Int, locked: Boolean = false) {
    private val mutex = Mutex(locked)

    @Volatile
    var cachedPolicy: ClipboardPolicyCacheEntry? = null

    suspend fun <T> runExclusive(block: suspend () -> T): T = mutex.withLock { block() }
}
