/*
 * Resumes a suspended ClipboardRepository.markSkipped call: invokeSuspend records the delivered
 * result, flags label and calls markSkipped again with this object as its continuation, which
 * carries the repository, session and label across the suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.auth.Account
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MarkSkippedContinuation(
    @JvmField val repository: ClipboardRepository,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var stateHolder: ClipboardRepository? = null
    @JvmField var session: Account? = null
    @JvmField var result: Any? = null
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Setting the sign bit marks the resumption and leaves the low bits of label unchanged.
        label = label or Int.MIN_VALUE
        return repository.markSkipped(
            eventId = null,
            previousRequestedRevision = 0L,
            ledgerToken = null,
            this,
        )
    }
}
