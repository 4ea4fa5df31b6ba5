/*
 * Continuation passed to RemoteBrowseRepository.fetchRemoteDevices, with fields for the repository
 * and an AuthSessionSnapshot. Each resumption saves the result and calls fetchRemoteDevices with
 * two nulls and itself, returning whatever that call returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RelayCallContinuation(
    val service: RemoteBrowseRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: RemoteBrowseRepository? = null
    var request: AuthSessionSnapshot? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = service.fetchRemoteDevices(null, null, this)
        return result
    }
}
