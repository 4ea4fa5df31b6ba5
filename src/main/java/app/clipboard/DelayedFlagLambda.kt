/*
 * Sets a Boolean state: withDelay 0 clears it at once, and any other value sets it true after a
 * cancellable 20-second wait.
 */
package app.clipboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedFlagLambda(
    private val withDelay: Int,
    private val state: MutableState<Boolean>,
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (withDelay == 0) {
            state.value = false
        } else {
            delay(timeMillis = 20_000)
            state.value = true
        }
    }
}
