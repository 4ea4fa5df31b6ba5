/*
 * Continuation passed to BatchRepository.loadLinks that holds only the latest result and label;
 * each resumption records the result and calls loadLinks with service, null and itself, returning
 * its value as is.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class LinkContinuation(
    val service: BatchRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = BatchRepository.loadLinks(service, null, this)
        return result
    }
}
