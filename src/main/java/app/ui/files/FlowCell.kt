package app.ui.files

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A view-model state flow as the merged Java lambdas write it: `update(expected, value)` and
 * `set(value)` are the names the first commit's build gave the state flow's own updateState and
 * setValue. A null [expected] sets the value whatever it was; otherwise it is compared first.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class FlowCell<T>(private val flow: MutableStateFlow<T>) : MutableStateFlow<T> by flow {
    fun update(expected: T?, value: T): Boolean {
        if (expected == null) {
            flow.value = value
            return true
        }
        return flow.compareAndSet(expected, value)
    }

    fun set(value: T) {
        flow.value = value
    }
}
