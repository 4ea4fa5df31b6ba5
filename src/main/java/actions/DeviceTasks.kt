package actions

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Work that runs one at a time per device: two tasks for the same device id never interleave. */
object DeviceTasks {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> runFor(deviceId: String, block: suspend () -> T): T =
        locks.getOrPut(deviceId) { Mutex() }.withLock { block() }
}
