/*
 * Continuation frame for ContentState.c. On resume it stores the result, sets the label's sign bit
 * and calls c on outer with itself. owner and request are nullable slots that nothing in this
 * class reads or assigns.
 */
package app.transfer

import app.auth.AuthSessionSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ThirdStepContinuation(
    private val outer: ContentState,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var owner: ContentState? = null

    var request: AuthSessionSnapshot? = null

    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.c(this)
    }
}
