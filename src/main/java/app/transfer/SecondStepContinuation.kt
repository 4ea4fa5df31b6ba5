/*
 * Continuation frame for ContentState.b. On resume it saves the result, sets the label's sign bit
 * to mark resumption, and calls b again with two null arguments and itself.
 */
package app.transfer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SecondStepContinuation(
    private val owner: ContentState,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.b(null, null, this)
    }
}
