/*
 * Keeps the state of FileRepository.runLocked between suspensions, including the AsyncLock in mu
 * and the saved session values. Each resume stores the result, sets the sign bit of resumeFlag,
 * and re-enters runLocked with null arguments and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import locks.AsyncLock
import session.SessionInfo

// Continuation state for FileRepository.runLocked.
class ResolveCallContinuation(val owner: FileRepository, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var sessionId: Any? = null; var roleGrantId: String? = null; var sessionRecipientPubKey: SessionInfo? = null
    var mu: AsyncLock? = null; var lastResult: Result<Any?> = Result.success(null); var resumeFlag: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        lastResult = result
        resumeFlag = resumeFlag or Integer.MIN_VALUE
        return owner.runLocked(null, null, this@ResolveCallContinuation)
    }
}
