package app.coroutines

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * kotlinx.coroutines' StateFlowImpl.updateState, which the decompiled lambdas call: with no
 * expected state (null) it sets [newState] as the value.
 */
fun <T> MutableStateFlow<T>.updateState(expectedState: Any?, newState: T) {
    if (expectedState == null) value = newState else compareAndSet(expectedState as T, newState)
}
