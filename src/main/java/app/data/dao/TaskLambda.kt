package app.data.dao

import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.grid.`LazyGridState$prefetchScope$1`
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Function object whose branch is fixed by kind at construction. 0 and 1 run outbox coroutine
 * steps, and any other value runs the grid prefetch step.
 */
class TaskLambda : (Any?) -> Any? {
    val kind: Int
    val receiver: Any?
    val firstArg: Any?
    val secondArg: Any?
    val count: Int
    val items: List<*>
    val extra: Any?

    constructor(items: ArrayList<*>, counter: Ref.IntRef, list: List<*>, transform: (Any?) -> Any?, count: Int, result: LazyGridMeasureResult) {
        // Always kind 2, so invoke takes the prefetch branch.
        this.kind = 2
        this.items = items
        this.receiver = counter
        this.firstArg = list
        this.secondArg = transform
        this.count = count
        this.extra = result
    }

    /**
     * kind must be 0 or 1. Any other value reaches the prefetch branch, whose casts do not fit
     * these fields.
     */
    constructor(holder: AppDatabaseHolder, first: String, second: String, count: Int, items: List<*>, callback: () -> Unit, kind: Int) {
        this.kind = kind
        this.receiver = holder
        this.firstArg = first
        this.secondArg = second
        this.count = count
        this.items = items
        this.extra = callback
    }

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val holder = receiver as AppDatabaseHolder
                val first = firstArg as String
                val second = secondArg as String
                val callback = extra as (() -> Unit)
                // For kinds 0 and 1, the argument must be the caller's continuation.
                val continuation = arg as Continuation<Any?>
                Base64Encoder.flushOutbox(holder, first, second, count, items, callback, continuation)
            }
            1 -> {
                val holder = receiver as AppDatabaseHolder
                val first = firstArg as String
                val second = secondArg as String
                val callback = extra as (() -> Unit)
                val continuation = arg as Continuation<Any?>
                Base64Encoder.retryUpload(holder, first, second, count, items, callback, continuation)
            }
            else -> {
                val counter = receiver as Ref.IntRef
                val list = firstArg as List<*>
                val transform = secondArg as (Any?) -> Any?
                val result = extra as LazyGridMeasureResult
                // In this branch the argument is the prefetch scope, not a continuation.
                val scope = arg as LazyLayoutPrefetchState.PrefetchResultScope
                `LazyGridState$prefetchScope$1`.a(items, counter, list, transform, count, result, scope)
            }
        }
    }
}
