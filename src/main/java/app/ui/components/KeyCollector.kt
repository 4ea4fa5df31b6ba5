/*
 * Reacts to each key emitted by the store's queuedKeys flow by launching a
 * ManualTransferSuspendLambda for it in scope. The key is checked against committers while holding
 * the store's lock. Before launching, the job started for the previous key is cancelled, and the
 * new job replaces it in the shared Ref, so only the latest key's job is left uncancelled.
 */
package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.trust.ClipboardKeysetStore
import com.pritabex.app.data.repository.ManualTransferSuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class KeyCollector (
    private val cache: ClipboardKeysetStore,
    private val job: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val messageState: State<PaywallResult?>,
    private val snackbarHostState: SnackbarHostState,
    private val showState: State<Boolean>,
    private val actionScope: CoroutineScope,
    private val visibleState: State<Boolean>,
    private val message: String,
) : FlowCollector<Any?> {

    override suspend
    fun emit(value: Any?) {

        // Keys the store no longer holds are ignored.
        val containsKey = synchronized(cache.lock) { cache.committers.containsKey(value) }
        if (containsKey) {
            val coroutineJob = job.element
            // The holder is null on the first accepted key, so nothing is cancelled then.
            coroutineJob?.cancel(null)
            job.element = scope.launch(
                block = ManualTransferSuspendLambda(
                    cache,
                    messageState,
                    value,
                    snackbarHostState,
                    showState,
                    actionScope,
                    visibleState,
                    message,
                ),
            )
        }
    }
}
