/*
 * Requeues the store's committer keys, then collects queuedKeys through a KeyCollector. One Job
 * holder is created per call and shared by every emission, so each key can cancel the work
 * launched for the previous one. Collection suspends the caller until the flow ends or the caller
 * is cancelled.
 */
package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.trust.ClipboardKeysetStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class KeyCollectingLambda(
    private val cache: ClipboardKeysetStore,
    private val messageState: State<PaywallResult?>,
    private val snackbarHostState: SnackbarHostState,
    private val showState: State<Boolean>,
    private val actionScope: CoroutineScope,
    private val visibleState: State<Boolean>,
    private val message: String,
){

    suspend operator
    fun invoke(scope: CoroutineScope) {

        // Queue every stored key again before collecting.
        for (storedKey in cache.listCommitterKeys()) {

            val keyUri = cache.keyQueue
            // trySend never suspends, and its result is not checked here.
            keyUri.trySend(storedKey)
        }
        val job = Ref.ObjectRef<Job?>()

        cache.queuedKeys.collect(
            KeyCollector(
                cache,
                job,
                scope,
                messageState,
                snackbarHostState,
                showState,
                actionScope,
                visibleState,
                message
            )
        )
    }
}
