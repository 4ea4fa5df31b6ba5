// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps the state of Base64Encoder.flushOutbox across suspensions, including the DAO, two key
 * strings, an iterator and an int index.
 */
class OutboxFlushContinuation : ContinuationImpl {
    constructor(completion: Continuation<Any?>?) : super(completion)

    public var dao: OutboxDao? = null
    public var firstKey: String? = null
    public var secondKey: String? = null
    public var owner: Any? = null
    public var current: Any? = null
    public var other: Any? = null
    public var iterator: Iterator<*>? = null
    public var index: Int = 0
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the resume by setting bit 31, so label 3 becomes -2147483645, then re-enters
        // flushOutbox with nulls and 0, so its state must come from these fields.
        label = label or Integer.MIN_VALUE
        return Base64Encoder.flushOutbox(null, null, null, 0, null, null, this)
    }
}
