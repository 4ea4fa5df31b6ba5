/*
 * Carries RemoteBrowseRepository.downloadFile across suspensions. fileId, importId and targetUri
 * keep values between resumes. invokeSuspend records the result, sets the sign bit of resumeFlag,
 * and re-enters downloadFile with null arguments and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import session.SessionInfo

// Continuation state for RemoteBrowseRepository.downloadFile.
class DispatchContinuation(val owner: RemoteBrowseRepository, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var fileId: Any? = null; var importId: String? = null; var targetUri: SessionInfo? = null
    var lastResult: Result<Any?> = Result.success(null); var resumeFlag: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        lastResult = result
        resumeFlag = resumeFlag or Integer.MIN_VALUE
        return owner.downloadFile(null, null, null, null, this@DispatchContinuation)
    }
}
