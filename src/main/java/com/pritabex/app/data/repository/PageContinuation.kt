/*
 * Continuation passed to BatchRepository2.fetchPage, with fields for the repository and an ItemKey
 * request. Resuming stores the result, then calls fetchPage with a null request and itself and
 * returns its value unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PageContinuation(
    val service: BatchRepository2,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: BatchRepository2? = null
    var request: ItemKey? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = service.fetchPage(null, this)
        return result
    }
}
