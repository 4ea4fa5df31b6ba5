// Library cases of BackgroundTaskLambda: kotlinx-coroutines-core 1.10.2 ChannelFlow$collect$2 (0), ChannelFlowTransformLatest$flowCollect$3$1$2 (1);
// lifecycle-runtime-android 2.9.4 RepeatOnLifecycleKt$repeatOnLifecycle$3 (2); androidx.window 1.x WindowInfoTrackerImpl$windowLayoutInfo$1 (26).
package app.async

import androidx.lifecycle.Lifecycle
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

        /**
         * The case number picks one private runner, and each runner casts input and the captures
         * to the types its case needs, so a case given the wrong input type throws
         * ClassCastException.
         */
        0 -> runCase0(input)
        1 -> runCase1(input)
        2 -> runCase2(input)
        26 -> showBiometricPrompt(input)

    private suspend fun runCase0(input: Any?): Any? {
        val collector = capturedB as FlowCollector<Any?>
        val flow = capturedC as a8.g_2
        // emitAll suspends until the flow built from the input scope completes, passing each of
        // its values to the collector in capturedB.
        collector.emitAll(flow.h(input as CoroutineScope))
        return Unit
    }

    private suspend fun runCase1(input: Any?): Any? {
        val collector = capturedB as FlowCollector<Any?>
        // The transform gets capturedA as its value, not input.
        val transform = (capturedC as a8.m_2).f as suspend (FlowCollector<Any?>, Any?) -> Any?
        transform(collector, capturedA)
        return Unit
    }

    private suspend fun runCase2(input: Any?): Any? {
        val scope = input as CoroutineScope
        val lifecycle = capturedB as Lifecycle
        val block = capturedC as suspend CoroutineScope.() -> Unit
        // Dispatchers.Main.immediate runs the work on the main thread and skips the redispatch
        // when already there; withContext returns only after it finishes.
        withContext(Dispatchers.Main.immediate, androidx.lifecycle.m0_2(lifecycle, scope, block, null))
        return Unit
    }

    private suspend fun showBiometricPrompt(input: Any?): Any? {
        val producer = input as ProducerScope<Any?>
        val tracker = capturedB as m2.b_2
        val consumer = m2.j_2(producer)
        (tracker.c as n2.a_2).b(capturedC as Context, n.a_2(1), consumer)
        // awaitClose suspends until the producer's channel closes, then runs the given handler.
        producer.awaitClose(c3.b_2(3, tracker, consumer))
        return Unit
    }
