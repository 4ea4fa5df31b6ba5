/*
 * Continuation frame for ContentState.a. On resume it stores the result, sets the label's sign bit
 * to mark resumption, and re-enters a with itself.
 */
package app.transfer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FirstStepContinuation(
    private val owner: ContentState,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.a(this)
    }
}
