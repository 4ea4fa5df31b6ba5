package app.startup

import android.content.Context
import android.util.Log
import app.clipboard.codec.ClipboardExecutors
import app.transfer.ManualTransferThreadFactory
import app.transfer.ShareQueueDispatcher
import androidx.compose.foundation.contextmenu.c_2
import app.transfer.QueryTask
import app.trust.SecureStoreFactory
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runnable for the manual-transfer (share) queue: kind 3 hands the process's [ShareQueueDispatcher]
 * to [callback] on [executor]; the loader form reads the ids of the queue's unfinished work and
 * passes them to its callback on [executor]; kind 4 is the listener of a queue operation's future
 * (`app.transfer.BackgroundTask`): a failure is logged, then the completion runs.
 */
class StartupTask private constructor(
    private val first: Any?,
    private val second: Any?,
    private val callback: (Any?) -> Any?,
    private val kind: Int,
) : Runnable {
    constructor(context: Context, executor: Executor, callback: (Any?) -> Any?, kind: Int) :
        this(context as Any?, executor as Any?, callback, kind)

    constructor(context: Context, executor: Executor, onIds: (List<UUID>) -> Unit) :
        this(context, executor, { ids: Any? -> @Suppress("UNCHECKED_CAST") onIds(ids as List<UUID>) }, LOAD_IDS)

    constructor(future: ListenableFuture<*>, name: String, complete: () -> Any?, kind: Int) :
        this(future as Any?, name as Any?, { _: Any? -> complete() }, kind)

    private val context: Context get() = first as Context
    private val executor: Executor get() = second as Executor

    override fun run() {
        when (kind) {
            3 -> callback(dispatcher(context, executor))
            4 -> {
                runCatching { (first as ListenableFuture<*>).get() }
                    .onFailure { Log.w("ManualTransferWorker", "Manual-transfer queue $second failed") }
                callback(null)
            }
            else -> {
                // The first commit's lookup: the queue's work (SecureStoreFactory kind 5) is read,
                // and its unfinished ids handed over (c_2 kind 10) on the executor.
                QueryTask(0, SecureStoreFactory(context, 5), "query", executor, c_2(callback, 10)).run()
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
