/*
 * Holds the suspended state of ShareLinkRepository.createShareLink. Each resume stores the
 * incoming result, sets the sign bit of resumeFlag, and calls createShareLink again with this
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state for ShareLinkRepository.createShareLink.
class BgCallContinuation(val owner: ShareLinkRepository, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var lastResult: Result<Any?> = Result.success(null); var resumeFlag: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        lastResult = result
        resumeFlag = resumeFlag or Integer.MIN_VALUE
        val o = ShareLinkRepository.createShareLink(owner, null, null, null, 0, null, null, this)
        // COROUTINE_SUSPENDED is returned unchanged so the caller sees the work as still pending;
        // any other value is wrapped in a Result.
        if (o === COROUTINE_SUSPENDED) return o
        return Result<Any?>(o)
    }
}
