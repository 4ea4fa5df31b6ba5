package app.startup

import android.content.Context
import app.clipboard.codec.ClipboardExecutors
import app.transfer.ManualTransferThreadFactory
import app.transfer.ShareQueueDispatcher
import app.trust.manualTransferQueueOperationResult
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runnable for the manual-transfer (share) queue: kind 3 hands the process's [ShareQueueDispatcher]
 * to [callback] on [executor]; the loader form reads the ids of the queue's unfinished work and
 * passes them to its callback on [executor].
 */
class StartupTask(
    private val context: Context,
    private val executor: Executor,
    private val callback: (Any?) -> Any?,
    private val kind: Int,
) : Runnable {
    constructor(context: Context, executor: Executor, onIds: (List<UUID>) -> Unit) :
        this(context, executor, { ids: Any? -> @Suppress("UNCHECKED_CAST") onIds(ids as List<UUID>) }, LOAD_IDS)

    override fun run() {
        when (kind) {
            3 -> callback(dispatcher(context, executor))
            else -> {
                val ids = manualTransferQueueOperationResult(context).get().filter { !it.state.isFinished }.map { it.id }
                executor.execute { callback(ids) }
            }
        }
    }

    companion object {
        private const val LOAD_IDS = 0
        private var dispatcher: ShareQueueDispatcher? = null

        /** The one dispatcher of the process; its state is touched on [callbackExecutor] only. */
        fun dispatcher(context: Context, callbackExecutor: Executor): ShareQueueDispatcher =
            dispatcher ?: ShareQueueDispatcher(
                ClipboardExecutors(Executors.newSingleThreadExecutor(ManualTransferThreadFactory()), callbackExecutor, context),
            ).also { dispatcher = it }
    }
}
