// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of Base64Encoder.retryOutbox across suspensions, including an OutboxDao, a key,
 * a callback and an iterator.
 */
class OutboxRetryContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var dao: OutboxDao? = null
    public var key: String? = null
    public var callback: (() -> Unit)? = null
    public var iterator: Iterator<*>? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // retryOutbox takes this continuation as its fourth argument with a null last one; every
        // other argument is null too, so the fields above carry the state.
        return Base64Encoder.retryOutbox(null, null, null, this, null)
    }
}
