package app.transfer

import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** The share queue's flush under the first commit's name: [ShareQueueDispatcher] is the session of a flush generation. */
typealias QuerySession = ShareQueueDispatcher

/**
 * Kind 0 (the share queue's lookups, beside [BackgroundTask] kind 0): starts the future that
 * [query] makes and hands its value to [callback] on [executor] once it ends; a lookup that fails
 * is logged under [name] and hands over null.
 */
class QueryTask(
    private val kind: Int,
    private val query: () -> Any?,
    private val name: String,
    private val executor: Executor,
    private val callback: (Any?) -> Any?,
) : Runnable {
    override fun run() {
        require(kind == 0) { "No case $kind" }
        val future = try {
            query() as ListenableFuture<*>
        } catch (e: Exception) {
            Log.w("ManualTransferWorker", "Manual-transfer queue $name failed")
            executor.execute { callback(null) }
            return
        }
        future.addListener({
            val value = runCatching { future.get() }
                .onFailure { Log.w("ManualTransferWorker", "Manual-transfer queue $name failed") }
                .getOrNull()
            callback(value)
        }, executor)
    }
}
