package app.coroutines

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * kotlinx.coroutines' StateFlowImpl.updateState, which the decompiled lambdas call: with no
 * expected state (null) it sets [newState] as the value.
 */
fun <T> MutableStateFlow<T>.updateState(expectedState: Any?, newState: T) {
    if (expectedState == null) value = newState else compareAndSet(expectedState as T, newState)
}

/** StateFlow's value getter, as the decompiled lambdas call it. */
fun <T> MutableStateFlow<T>.getValue(): T = value

/** MutableStateFlow's value setter, as the decompiled lambdas call it. */
fun <T> MutableStateFlow<T>.setValue(newValue: T) {
    value = newValue
}
