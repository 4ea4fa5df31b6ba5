package app.data.sync

import app.data.dao.AppDatabaseHolder
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The batch transactions app.data.dao's TaskLambda (kinds 0 and 1) and ContactGrantLambda (kind 1)
 * run, with the caller's continuation last: the result, or COROUTINE_SUSPENDED while the transaction waits.
 */
object Base64Encoder {
    /** Applies the batch manifest [batchId] of attempt [attempt] to the items [items] of [bundleId]. */
    @JvmStatic
    fun flushOutbox(holder: AppDatabaseHolder, bundleId: String, batchId: String, attempt: Int, items: List<*>, block: () -> Unit, continuation: Continuation<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val ids = items as List<String>
        return suspend { holder.applyBatchManifestV2(bundleId, batchId, attempt, ids, block) }.startCoroutineUninterceptedOrReturn(continuation)
    }

    /** Clears the hold [holdBundleId] of attempt [attempt] on [bundleId] while it is the current one. */
    @JvmStatic
    fun retryUpload(holder: AppDatabaseHolder, bundleId: String, holdBundleId: String, attempt: Int, items: List<*>, block: () -> Unit, continuation: Continuation<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val ids = items as List<String>
        return suspend { holder.clearBatchHoldIfCurrent(bundleId, holdBundleId, attempt, ids, block) }.startCoroutineUninterceptedOrReturn(continuation)
    }

    /** Applies the recovered batch history of [bundleId]: [visible] and [hidden] manifests over the items [targetIds]. */
    @JvmStatic
    fun syncSet(holder: AppDatabaseHolder, bundleId: String, visible: List<*>, hidden: List<*>, targetIds: List<*>, block: () -> Unit, continuation: Continuation<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        return suspend {
            holder.applyRecoveredBatchHistory(bundleId, visible as List<String>, hidden as List<String>, targetIds as List<String>, block)
        }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
