// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps the suspended state of Base64Encoder.retryUpload; besides the result and label, only a
 * callback is saved.
 */
class RetryContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    public var callback: (() -> Unit)? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // Re-entry passes nulls and 0 along with this, after label gets its sign bit set, so 1
        // becomes -2147483647.
        return Base64Encoder.retryUpload(null, null, null, 0, null, null, this)
    }
}
