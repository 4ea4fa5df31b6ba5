/*
 * Suspension state for resuming ContactGrantRepository.prepareGrant on behalf of owner: on resume
 * it keeps the result and calls back into that function with itself as continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PreparedGrantContinuation(val owner: ContactGrantRepository, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    lateinit var repository: ContactGrantRepository
    lateinit var session: RelayScope
    lateinit var grant: PreparedContactDeviceGrant
    var result: kotlin.Result<Any?>? = null
    var label = 0
    override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
        this.result = result
        // The sign bit marks the call as a resumption rather than a new call.
        label = label or Int.MIN_VALUE
        return ContactGrantRepository.prepareGrant(owner, null, null, null, this)
    }
}
