// Library part of com.google.firebase.messaging.DispatchWrapper, moved verbatim with the imports only it uses: transport-runtime 3.1.9 SQLiteEventStore/Uploader
// callbacks, sentry 8.60.0 scope/gesture/baggage/JSON callbacks, firebase-messaging 25.0.1 RequestDeduplicator, firebase-common 22.0.1 library-version components, androidx.work 2.10.3 ListenableFutureKt.
package com.google.firebase.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Trace
import com.google.firebase.FirebaseCommonRegistrar
import com.pritabex.app.data.repository.AppInfoSelector
import io.sentry.a4_2
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.i1_2
import io.sentry.android.core.p1_2
import io.sentry.e2_2
import io.sentry.l1_2
import io.sentry.l6_2
import io.sentry.u6_2
import io.sentry.v3_2
import io.sentry.w1_2
import io.sentry.x3_2
import io.sentry.z0_2
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import w7.h1_2

    /**
     * Kind 19 pairs an executor with a no-argument block, which f() later runs on that executor.
     */
    constructor(executor: Executor, block: Function0<*>) : this(19, executor, block)

    /**
     * Kind 18 pairs a coroutine context with a two-argument block, which f() launches in a scope
     * built from that context.
     */
    constructor(context: CoroutineContext, block: Function2<*, *, *>) : this(18, context, block)

    /**
     * Loads events for the given transport context and tops the list up from the other priorities.
     * It then rebuilds each event that has metadata rows so the rows are attached, and returns the
     * same list.
     */
    override fun apply(o1: Any?): Any? {
        val store = first as s3.i_2
        val transportContext = second as l3.i_2
        val database = o1 as SQLiteDatabase
        val config = store.e
        val list = store.o(database, transportContext, config.b)
        for (priority in i3.d_2.values()) {
            // The context's own priority was already loaded by the first store.o call, so it is
            // skipped here.
            if (priority != transportContext.c) {
                // config.b is the total cap. For example, a cap of 200 with 150 events loaded asks
                // the next priority for 50, and the loop ends once nothing remains.
                val remaining = config.b - list.size
                if (remaining <= 0) {
                    break
                }
                // The query context copies transportContext's a and b values but carries this
                // loop's priority instead.
                val builder = l3.i_2.a()
                builder.q0(transportContext.a)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.d = priority
                builder.b = transportContext.b
                list.addAll(store.o(database, builder.Q(), remaining))
            }
        }
        val metadataById = HashMap<Long, MutableSet<s3.h_2>>()
        // The selection lists every loaded id, so ids 4 and 9 give "event_id IN (4,9)".
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until list.size) {
            selection.append(list[i].a)
            if (i < list.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        val cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"), selection.toString(),
            null, null, null, null
        )
        // The cursor is closed in finally, so a row that fails to read still releases it.
        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Rows are grouped per event id, and identical name/value pairs for one event
                // collapse in the HashSet.
                var set = metadataById[id]
                if (set == null) {
                    set = HashSet()
                    metadataById[id] = set
                }
                set.add(s3.h_2(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            cursor.close()
        }
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val id = event.a
            // Events with no metadata rows keep their original entry untouched.
            if (!metadataById.containsKey(id)) {
                continue
            }
            val eventBuilder = event.c.c()
            for (metadata in metadataById[id]!!) {
                eventBuilder.c(metadata.a, metadata.b)
            }
            // The iterator replaces the entry in place with the same id and b value, and the
            // rebuilt payload now carries the metadata.
            iterator.set(s3.b_2(id, event.b, eventBuilder.e()))
        }
        return list
    }

    /**
     * Work is posted to the UI thread only while the weakly held activity is still reachable and
     * neither finishing nor destroyed. Otherwise nothing happens.
     */
    override fun b() {
        val integration = first as p1_2
        val activity = (second as WeakReference<*>).get() as Activity?
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            activity.runOnUiThread(androidx.fragment.app.e_2(14, integration, activity))
        }
    }

    /**
     * Every kind compares the given transaction by identity with one it holds and calls scope.p()
     * only on a match. Kinds 8 and 9 compare against first, and the rest against the tracker's e.
     */
    override fun c(transaction: l1_2?) {
        when (kind) {
            8 -> {
                val options = first as u6_2
                val scope = second as z0_2
                if (transaction === options) {
                    scope.p()
                }
            }
            9 -> {
                val expected = first as l1_2
                val scope = second as z0_2
                if (transaction === expected) {
                    scope.p()
                }
            }
            else -> {
                val tracker = first as io.sentry.android.core.internal.gestures.g_2
                val scope = second as z0_2
                if (transaction === tracker.e) {
                    scope.p()
                }
            }
        }
    }

    override fun d(task: q4.i_2): Any? {
        val deduplicator = first as k
        val key = second as String
        // The key is removed while the deduplicator's monitor is held, and the task is handed back
        // unchanged.
        synchronized(deduplicator) {
            deduplicator.b.remove(key)
            return task
        }
    }

    /**
     * Tries to read an int, then a double, then a long. An exception from the last read propagates
     * to the caller.
     */
    override fun e(): Any? {
        val reader = second as e2_2
        return try {
            reader.nextInt()
        } catch (e: Exception) {
            try {
                reader.nextDouble()
            } catch (e2: Exception) {
                reader.nextLong()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Any? {
        when (kind) {
            16 -> {
                val uploader = first as b7.g_2
                val events = second as Iterable<s3.b_2>
                val store = uploader.d as s3.i_2
                // The delete runs only for a non-empty iterable, so no statement is compiled for
                // an empty id list.
                if (events.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + s3.i_2.C(events)
                    store.f().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = first as b7.g_2
                // Each entry's Int value is recorded as a long against its key string with
                // INVALID_PAYLOD.
                for ((key, value) in second as HashMap<*, *>) {
                    val metricsStore = uploader.b as s3.i_2
                    metricsStore.v((value as Int).toLong(), o3.c_2.INVALID_PAYLOD, key as String)
                }
                return null
            }
        }
    }

    override fun f(completer: j0.i_2): Any? {
        when (kind) {
            18 -> {
                val context = first as CoroutineContext
                val block = second as Function2<*, *, *>
                // The context's job is wrapped and attached to the completer's future when one
                // exists. The block is then launched with the completer, in a scope built from the
                // context, with default start.
                val job = context[h1_2.b] as w7.i1_2?
                val cancellation = io.sentry.metrics.c_2(job, 7)
                val future = completer.c
                future?.a(cancellation, s2.o_2.INSTANCE)
                return w7.d0.l(w7.a0_2.a(context), null, w7.b0.DEFAULT, n7.b0(block, completer, null), 1)
            }
            else -> {
                val executor = first as Executor
                val block = second as Function0<*>
                // The same flag is given to the future's listener and to the task on the executor,
                // so both see one cancellation state.
                val cancelled = AtomicBoolean(false)
                val cancellation = s2.s_2(cancelled, 1)
                val future = completer.c
                future?.a(cancellation, s2.o_2.INSTANCE)
                executor.execute(c3.a_2(cancelled, completer, block))
                // This returns at once, and the block's outcome goes through the completer handed
                // to the executor task.
                return Unit
            }
        }
    }

    override fun g(propagation: a4.c_2) {
        val scope = first as z0_2
        val options = second as l6_2
        val baggage = propagation.e as io.sentry.c_2
        // The values are written only while baggage.f is set, and f is cleared at the end, so a
        // later call leaves them as they are.
        if (baggage.f) {
            val propagationContext = scope.w()
            val replayId = scope.i()
            baggage.d("sentry-trace_id", (propagationContext.a as io.sentry.protocol.w_2).a())
            baggage.d("sentry-public_key", options.retrieveParsedDsn().b)
            baggage.d("sentry-release", options.release)
            baggage.d("sentry-environment", options.environment)
            // The replay id is added only when it differs from w_2.c.
            if (io.sentry.protocol.w_2.c != replayId) {
                baggage.d("sentry-replay_id", replayId.a())
            }
            baggage.d("sentry-org_id", options.effectiveOrgId)
            baggage.d("sentry-transaction", null)
            if (baggage.f) {
                baggage.c = null
            }
            baggage.d("sentry-sampled", null)
            baggage.f = false
        }
    }

    // h(scope) kinds 10 and else:
            10 -> {
                // Kind 10 registers a callback built from the integration, scope and transaction
                // through scope.I.
                val integration = first as ActivityLifecycleIntegration
                val transaction = second as l1_2
                scope.I(io.sentry.android.core.d_2(integration, scope, transaction))
            }
            else -> {
                // Other kinds do the same with the gesture tracker, the scope and the transaction.
                val tracker = first as io.sentry.android.core.internal.gestures.g_2
                val transaction = second as l1_2
                scope.I(p_2(tracker, scope, transaction, 4))
            }

    override fun j(task: q4.i_2) {
        (first as h_2).a(second as Intent)
    }

    override fun k(container: k5.u): Any? {
        when (kind) {
            // Kind 4 derives a string from the context according to selector.kind and pairs it
            // with name. For example, kind 6 with targetSdkVersion 34 gives "34", and a null
            // applicationInfo gives "".
            4 -> {
                val name = first as String
                val selector = second as AppInfoSelector
                val context = container.a(Context::class.java) as Context
                val value: String = when (selector.kind) {
                    6 -> {
                        val applicationInfo = context.applicationInfo
                        if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }
                    7 -> {
                        val applicationInfo = context.applicationInfo
                        if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }
                    // The first matching feature wins, checked in the order television, watch,
                    // automotive, embedded, and no match gives "".
                    8 -> when {
                        context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                        context.packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                        context.packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                        context.packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                        else -> ""
                    }
                    else -> {
                        // A null installer name gives "". Otherwise the name goes through
                        // FirebaseCommonRegistrar.a.
                        val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                        if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
                    }
                }
                return d6.a_2(name, value)
            }
            else -> {
                val name = first as String
                val component = second as k5.b_2
                // Building the component is wrapped in a trace section named after it. endSection
                // sits in finally, so begin and end stay paired even when building throws.
                try {
                    Trace.beginSection(name)
                    return component.f.k(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }
