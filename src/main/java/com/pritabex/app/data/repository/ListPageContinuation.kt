/*
 * Continuation passed to ClipboardRepository.reportDeliveries, with a field for a list of items.
 * On resumption it records the result and calls reportDeliveries with zero and null arguments plus
 * itself, returning that value directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ListPageContinuation(
    val service: ClipboardRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var items: List<Object?>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = service.reportDeliveries(0L, null, 0, 0L, this)
        return result
    }
}
