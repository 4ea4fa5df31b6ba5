/*
 * Continuation passed to FileRepository.sendFile, with fields for the repository and a
 * FileContactSecurityReview. Each resumption stores the result and calls sendFile again with null
 * and itself. A suspension marker is returned untouched, and any other outcome is wrapped in
 * Result.success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class KeyResultContinuation(
    val service: FileRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: FileRepository? = null
    var request: FileContactSecurityReview? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val outcome = service.sendFile(null, this)
        if (outcome === COROUTINE_SUSPENDED) {
            return outcome
        }
        return Result.success(outcome)
    }
}
