package work

import android.content.Context
import app.transfer.markShareTransferQueued

/** Queues the outbox's sending. */
object OutboxWorkScheduler {
    /** Queues a run of ManualTransferWorker after what it already holds ([markShareTransferQueued]). */
    fun schedule(context: Context) = context.markShareTransferQueued(true)
}
