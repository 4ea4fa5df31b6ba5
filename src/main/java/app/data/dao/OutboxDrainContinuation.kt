// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of Base64Encoder.drainOutbox while it suspends, including the OutboxDao, the
 * item list and the iterator over it.
 */
class OutboxDrainContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var dao: OutboxDao? = null
    public var items: List<*>? = null
    public var iterator: Iterator<*>? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // Re-enters drainOutbox with a null first argument; the DAO and the iteration point come
        // back from the fields above.
        return Base64Encoder.drainOutbox(null, this)
    }
}
