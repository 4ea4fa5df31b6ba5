// Library cases of q_2 (AppTaskLambda.kt), moved verbatim: lifecycle-common-jvm 2.9.4 LifecycleCoroutineScopeImpl.register's
// launched lambda (kind 0) and room-runtime 2.6.1 CoroutinesRoom.Companion.execute's Callable resume (kind 1).
package androidx.lifecycle

import java.util.concurrent.Callable
            0 -> {
                val task = q_2(d as r_2, completion, 0)
                task.c = value
                task
            }
            1 -> q_2(c as Callable<*>, d as w7.h_2<*>, completion, 1)
        0 -> (create(argument as w7.z, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        1 -> (create(argument as w7.z, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
            0 -> {
                result.getOrThrow()
                // c is the scope passed in through create.
                val scope = c as w7.z
                val owner = d as r_2
                val lifecycle = owner.b
                // Observe only once the lifecycle has started; otherwise the scope is cancelled.
                if ((lifecycle as y_2).d >= o_2.INITIALIZED) {
                    lifecycle.a(owner)
                } else {
                    w7.d0.c(scope.coroutineContext, null)
                }
                return Unit
            }
            1 -> {
                // The Callable's result or thrown error goes to the waiting continuation, so an
                // exception from call() never escapes this body.
                val continuation = d as w7.h_2<Any?>
                result.getOrThrow()
                try {
                    continuation.resumeWith(Result.success((c as Callable<*>).call()))
                } catch (e: Throwable) {
                    continuation.resumeWith(Result.failure(e))
                }
                return Unit
            }
