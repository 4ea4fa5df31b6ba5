// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import app.data.sync.Base64Encoder
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of Base64Encoder.sendItem across suspensions, including the OutboxDao and the
 * OutboxItem being handled.
 */
class OutboxItemContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    public var dao: OutboxDao? = null
    public var owner: Any? = null
    public var key: Any? = null
    public var item: OutboxItem? = null
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    /**
     * Stores the resume result, sets label's sign bit and calls sendItem again with only this
     * non-null, so the item must be read back from the item field.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return Base64Encoder.sendItem(null, null, null, null, this)
    }
}
