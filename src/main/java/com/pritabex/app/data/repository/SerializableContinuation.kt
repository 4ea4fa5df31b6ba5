/*
 * Continuation passed to ClipboardCryptoRepository.fetchAccountKeyEnvelope, with fields for the
 * repository, an account, a Serializable payload and a step counter. Each resumption stores the
 * result and calls fetchAccountKeyEnvelope with null, zero, null and itself, returning that value
 * unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.auth.Account
import java.io.Serializable
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SerializableContinuation(
    val service: ClipboardCryptoRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: ClipboardCryptoRepository? = null
    var scope: Account? = null
    var payload: Serializable? = null
    var step: Int = 0
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = service.fetchAccountKeyEnvelope(null, 0, null, this)
        return result
    }
}
