// Library cases of k0_2: kotlinx-coroutines 1.10.2 (Mutex.withLock, FlowKt launchSharing), work-runtime 2.10.3
// (WorkerWrapper foreground update, ConstraintTrackingWorker), compose-animation 1.9.4 (SeekableTransitionState).
package androidx.lifecycle

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.workers.ConstraintTrackingWorker
import capture.ForegroundUpdateTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
    /**
     * This constructor is used by kind 0 only. The mutex goes into captured and the block into
     * extra, and create rebuilds kind 0 through it, so the two fields keep these roles.
     */
    constructor(mutex: e8.d_2, function: Function2<*, *, *>, continuation: Continuation<Any?>?) : super(2, continuation) {
        caseId = 0
        captured = mutex
        extra = function
    }

            0 -> {
                val mutex = captured as e8.d_2
                val block = extra
                // The suspension in d comes first. The call f(null) sits in finally, so it runs
                // whether the block returns, throws or is cancelled.
                suspendCoroutineUninterceptedOrReturn<Any?> { mutex.d(it) }
                try {
                    suspendCoroutineUninterceptedOrReturn<Any?> { w7.a0_2.c(a8.f_2(block, null, 3), it) }
                } finally {
                    mutex.f(null)
                }
                return Unit
            }
            1 -> {
                val spec = element as WorkSpec
                val worker = receiver as s2.y_2
                val foregroundInfoFuture = worker.a()
                // A null ForegroundInfo throws IllegalStateException naming the worker class
                // before anything is logged or submitted.
                val foregroundInfo = suspendCoroutineUninterceptedOrReturn<Any?> {
                    t2.f0.a(foregroundInfoFuture, worker, it)
                } as s2.q_2?
                    ?: throw IllegalStateException(
                        "Worker was marked important (" + spec.workerClassName +
                            ") but did not provide ForegroundInfo"
                    )
                s2.z.d().a(c3.o_2.a, "Updating notification for " + spec.workerClassName)
                val updater = extra as c3.p_2
                val context = captured as Context
                val id: UUID = worker.b.a
                // The ForegroundUpdateTask goes to s2.t.a under the name setForegroundAsync. The
                // result of suspending in g4.a_2.h on that update is what this case returns.
                val update = s2.t.a(
                    updater.a.a,
                    "setForegroundAsync",
                    ForegroundUpdateTask(1, updater, id, foregroundInfo, context)
                )
                return suspendCoroutineUninterceptedOrReturn<Any?> { g4.a_2.h(update, it) }
            }
            7 -> {
                val tracker = receiver as f3.b_2
                val spec = element as WorkSpec
                // The stop reason is stored in the AtomicInteger before cancel(true) runs on the
                // captured future.
                val stopReason = suspendCoroutineUninterceptedOrReturn<Any?> { e3.h_2.a(tracker, spec, it) } as Number
                (extra as AtomicInteger).set(stopReason.toInt())
                (captured as r4.a_2).cancel(true)
                return Unit
            }
            8 -> {
                val worker = receiver as ConstraintTrackingWorker
                val delegate = element as s2.y_2
                val tracker = extra as f3.b_2
                val spec = captured as WorkSpec
                // This case returns whatever ConstraintTrackingWorker.d yields, unlike the cases
                // around it that return Unit.
                return suspendCoroutineUninterceptedOrReturn<Any?> {
                    ConstraintTrackingWorker.d(worker, delegate, tracker, spec, it)
                }
            }
            18 -> {
                val target = extra as r1.i_2
                val transitionState = element as SeekableTransitionState<r1.i_2>
                val scope = receiver as w7.z
                // When the current state differs from the target, animateTo is called. Only when
                // the transition already sits at the target is the fraction run back to 0.
                if (transitionState.currentState != target) {
                    transitionState.animateTo(target)
                } else {
                    // For example, 300_000_000 total nanos give 300 ms. At fraction 0.4 the tween
                    // lasts 120 ms and animates from 0.4 to 0, so the duration scales with the
                    // fraction.
                    val totalDuration = (captured as Transition<*>).totalDurationNanos / 1000000
                    val fraction = transitionState.fraction
                    val spec = tween<Float>((transitionState.fraction * totalDuration).toInt())
                    animate(
                        fraction,
                        0.0f,
                        animationSpec = spec,
                        block = s1.y_2(scope, transitionState, target) as (Float, Float) -> Unit
                    )
                }
                return Unit
            }
            19 -> {
                val target = extra as z7.l1_2
                // Ordinal 0 collects upstream into the target. Ordinal 2 passes captured to j,
                // unless it is the same object as z7.l_2.c, in which case a() is called. Other
                // ordinals do nothing.
                when ((receiver as z7.a1_2).ordinal) {
                    0 -> suspendCoroutineUninterceptedOrReturn<Any?> { (element as z7.h_2).collect(target, it) }
                    2 -> {
                        if (captured === z7.l_2.c) {
                            target.a()
                        } else {
                            target.j(captured)
                        }
                    }
                }
                return Unit
            }
            else -> {
                val upstream = element as z7.h_2
                val target = extra as z7.l1_2
                val started = receiver as z7.c1_2
                // The path depends on which object started is. z7.b1_2.a collects at once,
                // anything but z7.b1_2.b turns target.h() into commands, and z7.b1_2.b waits in
                // z7.l_2.l before collecting.
                if (started === z7.b1_2.a) {
                    suspendCoroutineUninterceptedOrReturn<Any?> { upstream.collect(target, it) }
                    return Unit
                }
                if (started !== z7.b1_2.b) {
                    val commands = z7.l_2.h(started.a(target.h()))
                    // The kind 19 task built here has no receiver yet. When create runs for kind
                    // 19, it fills receiver from the value it is given, and case 19 switches on
                    // that receiver's ordinal.
                    val onCommand = k0_2(upstream, target, captured, null, 19)
                    suspendCoroutineUninterceptedOrReturn<Any?> { z7.l_2.g(commands, onCommand, it) }
                    return Unit
                }
                val subscriptions = target.h()
                suspendCoroutineUninterceptedOrReturn<Any?> { z7.l_2.l(subscriptions, z7.m0_2(2, null), it) }
                suspendCoroutineUninterceptedOrReturn<Any?> { upstream.collect(target, it) }
                return Unit
            }
            /**
             * Kinds 1, 7 and 8 copy all four fields as they are, and 18 and 19 take value as their
             * receiver. Every other kind is rebuilt as kind 20, which lands in invoke's else
             * branch.
             */
            0 -> k0_2(captured as e8.d_2, extra as Function2<*, *, *>, continuation)
            1 -> k0_2(receiver, element, extra, captured, continuation, 1)
            7 -> k0_2(receiver, element, extra, captured, continuation, 7)
            8 -> k0_2(receiver, element, extra, captured, continuation, 8)
            18 -> k0_2(element, extra, captured, continuation, 18).also { it.receiver = value }
            19 -> k0_2(element, extra, captured, continuation, 19).also { it.receiver = value }
            else -> k0_2(receiver, element, extra, captured, continuation, 20)
