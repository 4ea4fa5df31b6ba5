// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Same field layout as OutboxItemContinuation, but it resumes Base64Encoder.retryItem instead of
 * sendItem.
 */
class OutboxItemRetryContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var dao: OutboxDao? = null
    public var owner: Any? = null
    public var key: Any? = null
    public var item: OutboxItem? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    /**
     * Saves the resume result and sets bit 31 of label, so 0 becomes -2147483648, then re-enters
     * retryItem with nulls plus this, so dao, owner, key and item supply the state.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return Base64Encoder.retryItem(null, null, null, null, this)
    }
}
