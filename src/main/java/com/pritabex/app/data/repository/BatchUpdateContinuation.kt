/*
 * Holds saved state for each suspension of BatchRepository2.loadManualTransferBatches. The
 * suppression lets the class extend ContinuationImpl, which the standard library marks internal.
 * Each var keeps a value across a suspension point, such as the current iterator, page and record.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualTransferBatchPageV2
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** Suspension state for [BatchRepository2.loadManualTransferBatches]. */
class BatchUpdateContinuation(
    val repository: BatchRepository2,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var owner: BatchRepository2? = null
    var state: Any? = null
    var items: Collection<*>? = null
    var current: Any? = null
    var next: Any? = null
    var seen: Set<*>? = null
    var ref: Ref.ObjectRef<Any>? = null
    var record: TransferRecord2? = null
    var page: ManualTransferBatchPageV2? = null
    var iterator: Iterator<*>? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Stores the resumed result and sets the sign bit of label before re-entering
        // loadManualTransferBatches with this object.
        this.label = this.label or Int.MIN_VALUE
        return repository.loadManualTransferBatches(this)
    }
}
