/*
 * Continuation passed to Analytics.trackEvent, with fields for two LookupTask values, an f_2 value
 * and a string key. Unlike the repository continuations here, it accepts any Continuation as
 * completion and keeps no service. Resuming records the result and calls trackEvent with five
 * nulls and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.ui.remotefiles.Analytics
import androidx.compose.animation.core.f_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ProcessContinuation(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var source: LookupTask? = null
    var target: LookupTask? = null
    var callback: f_2? = null
    var key: String? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        val result = Analytics.trackEvent(null, null, null, null, null, this)
        return result
    }
}
