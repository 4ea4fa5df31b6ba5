/*
 * Continuation passed to FileApprovalRepository.resolveFileApproval, with fields for an approval
 * record, a payload, a secret, the repository and a Gson JsonObject. Each resumption stores the
 * result and calls resolveFileApproval with three nulls and itself, returning that value
 * unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.google.gson.JsonObject
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class JsonContinuation(
    val service: FileApprovalRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var store: ApprovalRecord? = null
    var payload: Any? = null
    var secret: Any? = null
    var owner: FileApprovalRepository? = null
    var json: JsonObject? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = FileApprovalRepository.resolveFileApproval(service, null, null, null, this)
        return result
    }
}
