// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Carries the state of Base64Encoder.updateContacts between suspensions, including a list, a
 * callback and a flag.
 */
class ContactUpdateContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var owner: Any? = null
    public var key: Any? = null
    public var current: Any? = null
    public var list: List<*>? = null
    public var callback: (() -> Unit)? = null
    public var flag: Boolean = false
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit, so label 2 becomes -2147483646, then re-enters updateContacts with
        // only this carrying data; the other arguments are null or false.
        label = label or Integer.MIN_VALUE
        return Base64Encoder.updateContacts(null, null, null, null, false, null, this)
    }
}
