/*
 * Defers one of two Base64Encoder calls, flushOutbox or retryUpload, until invoke receives the
 * continuation to run it with, and passes the captured values through unchanged.
 */
package app.data.dao

import app.data.sync.Base64Encoder
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Function object whose branch is fixed by kind at construction. 0 and 1 run outbox coroutine
 * steps.
 */
class TaskLambda : (Any?) -> Any? {
    /**
     * Only 0 is tested: 0 runs flushOutbox, and any other value, not only 1, runs retryUpload.
     */
    val kind: Int
    val receiver: Any?
    val firstArg: Any?
    val secondArg: Any?
    val count: Int
    /**
     * Passed straight to either call without a cast, since it is already typed List<*>.
     */
    val items: List<*>
    /**
     * Holds the callback, typed Any? and cast back to () -> Unit in invoke.
     */
    val extra: Any?

    /**
     * kind must be 0 or 1.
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

    /**
     * arg must be a Continuation; each branch returns the called function's result unchanged.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val holder = receiver as AppDatabaseHolder
                val first = firstArg as String
                val second = secondArg as String
                val callback = extra as (() -> Unit)
                val continuation = arg as Continuation<Any?>
                Base64Encoder.flushOutbox(holder, first, second, count, items, callback, continuation)
            }
            else -> {
                val holder = receiver as AppDatabaseHolder
                val first = firstArg as String
                val second = secondArg as String
                val callback = extra as (() -> Unit)
                val continuation = arg as Continuation<Any?>
                Base64Encoder.retryUpload(holder, first, second, count, items, callback, continuation)
            }
        }
    }
}
