/*
 * Resumes ClipboardRepository.loadRecentStrict after a suspension by storing the result, flagging
 * label as resumed with its sign bit, and re-entering that method with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SyncRunnerContinuation(val owner: ClipboardRepository, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: kotlin.Result<Any?>? = null
    var label = 0
    override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.loadRecentStrict(0, this, null)
    }
}
