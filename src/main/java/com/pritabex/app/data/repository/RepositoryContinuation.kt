/*
 * Holds saved state for each suspension of ClipSyncHost.runSync. The suppression allows extending
 * the internal ContinuationImpl. The ref, value and handle fields keep values across suspension
 * points.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import sync.CompletionHandle
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** Suspension state for [ClipSyncHost.runSync]. */
class RepositoryContinuation(
    val repository: ClipSyncHost,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var ref: Ref.ObjectRef<Any>? = null
    var value: Any? = null
    var handle: CompletionHandle? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the resume by setting the sign bit, then re-enters runSync.
        this.label = this.label or Int.MIN_VALUE
        return repository.runSync(this)
    }
}
