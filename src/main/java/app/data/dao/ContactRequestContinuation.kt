// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the suspended state of Base64Encoder.requestContacts between resumptions; the fields keep
 * what that call needs once it suspends.
 */
class ContactRequestContinuation : ContinuationImpl {
    constructor(completion: Continuation<Any?>?) : super(completion)

    public var owner: Any? = null
    public var firstKey: String? = null
    public var secondKey: String? = null
    public var callback: (() -> Unit)? = null
    public var count: Int = 0
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets bit 31 of label, so 1 becomes -2147483647; the re-entry below passes only nulls and
        // 0, so everything else must come from these fields.
        label = label or Integer.MIN_VALUE
        return Base64Encoder.requestContacts(null, null, null, 0, null, this)
    }
}
