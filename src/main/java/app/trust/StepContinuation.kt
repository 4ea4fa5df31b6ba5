/*
 * Suspension state for StepOwner.registerTrust: the saved fields carry its progress across a
 * suspension. On resume it stores the result, sets the sign bit of resumeState, and re-enters
 * registerTrust with null arguments and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.trust

import kotlin.coroutines.jvm.internal.ContinuationImpl

class StepContinuation(
    val owner: StepOwner,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var savedState: Any? = null
    var savedStep: ContactTrustScope? = null
    var savedArg: Any? = null
    var result: Any? = null
    var resumeState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        resumeState = resumeState or Int.MIN_VALUE
        return owner.registerTrust(null, null, this)
    }
}
