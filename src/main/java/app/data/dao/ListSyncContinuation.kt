// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Carries the state of Base64Encoder.listSync across suspensions; listSync takes this continuation
 * as its fourth argument, not its last.
 */
class ListSyncContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var owner: Any? = null
    public var key: Any? = null
    public var list: List<*>? = null
    public var callback: (() -> Unit)? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    /**
     * Records the resume result and sets label's sign bit, then re-enters listSync with nulls for
     * everything but this continuation.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return Base64Encoder.listSync(null, null, null, this, null)
    }
}
