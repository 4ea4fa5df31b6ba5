package tasks

import com.pritabex.app.data.repository.RetryAttemptLambda
import com.pritabex.app.data.repository.SnapshotSyncController
import kotlinx.coroutines.CoroutineScope

/**
 * The merged suspend lambdas launched under this name, with their captured values and the unused
 * completion slot ([completion], always null here). Kind 9 is `SnapshotSyncController`'s loop:
 * each snapshot request taken from the controller's channel runs [second], the
 * [RetryAttemptLambda] that persists it; the loop ends when the channel is closed.
 */
class SuspendTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val completion: Any?,
    @JvmField val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            9 -> {
                val controller = first as SnapshotSyncController
                val persist = second as RetryAttemptLambda
                for (request in controller.channel) persist()
            }
            else -> throw IllegalArgumentException("SuspendTask kind $kind")
        }
    }
}
