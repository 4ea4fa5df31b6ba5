package encoding

import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The two batch transactions app.data.dao's ContinuationLambda runs, with the caller's
 * continuation before the callback: the result, or COROUTINE_SUSPENDED while the transaction waits.
 */
object Base64Encoder {
    /** Deletes the freshly canceled batch [bundleId] with the items [ids]. */
    @JvmStatic
    fun runKeyed(dao: OutboxDao, bundleId: String, ids: List<String>, continuation: Continuation<Boolean>, block: () -> Unit): Any? =
        suspend { dao.deleteFreshCanceledBatch(bundleId, ids, block) }.startCoroutineUninterceptedOrReturn(continuation)

    /** Merges the relay [outcomes] into batch [bundleId]. */
    @JvmStatic
    fun runBatched(dao: OutboxDao, bundleId: String, outcomes: List<String>, continuation: Continuation<Boolean>, block: () -> Unit): Any? =
        suspend { dao.mergeBatchRelayOutcomes(outcomes, bundleId, block) }.startCoroutineUninterceptedOrReturn(continuation)
}
