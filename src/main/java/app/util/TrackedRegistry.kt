package app.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Actions held back under a key until they are undone or flushed, such as a revoke behind an undo snackbar. */
class TrackedRegistry<K> {
    private val state = MutableStateFlow<Map<K, suspend () -> Unit>>(emptyMap())
    val entries: StateFlow<Map<K, suspend () -> Unit>> = state

    fun schedule(key: K, action: suspend () -> Unit) = synchronized(this) { state.value = state.value + (key to action) }

    fun undo(key: K) = synchronized(this) { state.value = state.value - key }

    fun count(): Int = state.value.size

    /** Runs the action held under [key], if it is still held. */
    suspend fun commit(key: K) {
        val held = synchronized(this) { state.value[key].also { state.value = state.value - key } }
        held?.invoke()
    }

    /** Runs every action still held, each once. */
    suspend fun flush() {
        val held = synchronized(this) { state.value.also { state.value = emptyMap() } }
        held.values.forEach { it() }
    }
}
