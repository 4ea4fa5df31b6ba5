/*
 * Wraps one snackbar message as a suspend task that another coroutine can launch.
 */
package messages

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Shows [message] on [hostState]'s snackbar; ActionCallback's message kind launches it. */
class SnackbarMessageTask(
    private val hostState: SnackbarHostState,
    private val message: String,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until showSnackbar returns its SnackbarResult, which is discarded here.
        hostState.showSnackbar(message)
    }
}
