// Library cases split from RepositorySuspendLambda (kinds 1 and 3): androidx.work:work-runtime 2.10.3
// ConstraintTrackingWorker$doWork$2 (kind 1) and kotlinx-coroutines-core 1.10.2 FlowKt__CollectKt$launchIn$1 (kind 3).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.async.w_2
import androidx.work.impl.workers.ConstraintTrackingWorker
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

internal class RepositorySuspendLambdaLibraryCases(val receiver: Any, val kind: Int) {
    /**
     * The value argument is ignored; kind 1 keeps its kind, and every other kind builds a lambda
     * of kind 3 over the receiver, whatever kind it was given.
     */
    fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            1 -> RepositorySuspendLambda(receiver as ConstraintTrackingWorker, completion as Continuation<Any?>, kind)
            else -> RepositorySuspendLambda(receiver as z7.u, completion as Continuation<Any?>, 3)
        }
    }

    /**
     * Both branches do the same thing: build a fresh lambda from the scope and continuation, then
     * run its first step with a successful Unit result.
     */
    fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            1 -> {
                // A first argument that is not a CoroutineScope fails here with a
                // ClassCastException before anything runs.
                val p1 = p1 as CoroutineScope
                val p2 = p2 as Continuation<*>
                return (create(p1, p2) as RepositorySuspendLambda).invokeSuspend(Result.success(Unit))
            }

            else -> {
                val p1 = p1 as CoroutineScope
                val p2 = p2 as Continuation<*>
                return (create(p1, p2) as RepositorySuspendLambda).invokeSuspend(Result.success(Unit))
            }
        }
    }

    /**
     * The incoming result is never read, in either branch.
     */
    fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            1 -> {
                val self = receiver as ConstraintTrackingWorker
                val result = ConstraintTrackingWorker.e(self, this)
                // Unlike the other kinds, the result is returned as is, not mapped to Unit.
                return result
            }

            else -> {
                val d = this.receiver as z7.u
                // Like kind 0, a finished collect yields Unit.
                val result = d.collect(w_2.b, this)
                // The COROUTINE_SUSPENDED marker is passed back unchanged so the caller suspends;
                // any other finished value becomes Unit.
                return if (result !== COROUTINE_SUSPENDED) Unit else result
            }
        }
    }
}
