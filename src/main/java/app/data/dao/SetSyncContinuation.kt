// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of Base64Encoder.syncSet across suspensions, including a key, a list, a set, a
 * collection, an iterator and several untyped slots.
 */
class SetSyncContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var owner: Any? = null
    public var key: String? = null
    public var list: List<*>? = null
    public var first: Any? = null
    public var second: Any? = null
    public var current: Any? = null
    public var other: Any? = null
    public var set: Set<*>? = null
    public var collection: Collection<*>? = null
    public var iterator: Iterator<*>? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // ContactGrantLambda kind 1 also calls syncSet directly; this re-entry instead passes only
        // this, with the other six arguments null.
        return Base64Encoder.syncSet(null, null, null, null, null, null, this)
    }
}
