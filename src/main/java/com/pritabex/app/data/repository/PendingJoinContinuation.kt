/*
 * Holds the saved state of one suspended call to ClientHolder.fetchLoopbackPairingRequest. On
 * resume, it records the result and re-enters that function with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.PendingJoinRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspend state of [ClientHolder.fetchLoopbackPairingRequest]. */
class PendingJoinContinuation(
    val owner: ClientHolder,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var pendingRequest: PendingJoinRequest? = null

    var result: Result<Any?>? = null

    var label: Int = 0

    override fun invokeSuspend(outerResult: Result<Any?>): Any? {
        result = outerResult
        // Setting the sign bit of label marks this object as a resumption, so the re-entered call
        // reads its state from these fields.
        label = label or Int.MIN_VALUE
        return owner.fetchLoopbackPairingRequest(null, null, this)
    }
}
