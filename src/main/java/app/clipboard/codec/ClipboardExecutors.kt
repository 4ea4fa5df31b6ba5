package app.clipboard.codec

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** What the share queue runs on: its own thread, the executor its callbacks run on, and the app. */
class ClipboardExecutors(
    val executorService: ExecutorService,
    val executor: Executor,
    val context: Context,
) {
    /** The queue's own thread, under the name the flush callbacks use. */
    val background: ExecutorService? get() = executorService

    /** The executor the callbacks run on. */
    val callbackExecutor: Executor get() = executor
}
