/*
 * Suspension state for resuming ContactClipboardKeyRepository.loadTrustedState: on resume it keeps
 * the result and calls back into that method with itself as continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class KeySetProviderContinuation(val owner: ContactClipboardKeyRepository, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var keySet: ContactClipboardPublicKeySet? = null
    var source: ContactClipboardKeyRepository? = null
    var cache: ContactClipboardSecuritySnapshot? = null
    var result: kotlin.Result<Any?>? = null
    var label = 0
    override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit lets the callee tell this resumption apart from a fresh call.
        label = label or Int.MIN_VALUE
        return owner.loadTrustedState(null, false, this)
    }
}
