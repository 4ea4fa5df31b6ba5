// Library cases of io.sentry.metrics.c_2 (its when(b) cases 0-6, moved verbatim, with the imports only they use): renamed internals of
// sentry 8.60.0, androidx.core 1.17.0 (ActivityCompat.recreate's posted Runnable) and posthog 5.2.0 (PostHogQueue legacy flush) Runnables.
package io.sentry.metrics

import app.ui.contacts.ContactActionLambda
import android.app.Activity
import android.os.Build
import com.google.firebase.messaging.k0_2
import com.google.firebase.messaging.z
import com.posthog.PostHogEvent
import io.sentry.android.core.internal.util.j_2
import io.sentry.cache.tape.i_2
import io.sentry.config.a_2
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.NoSuchElementException
import kotlin.text.Charsets
import lambdas.ComposableLambdas
import queue.CachedWriteState
import queue.ContactClipboardCopyParams
import queue.ContactRepairAction
import queue.EventTypeToken
import queue.FetchOffersState
import recreate.ActivityRecreateCompat
import recreate.RecreateCallbacks
import app.clipboard.codec.UploadIntentStore
import retry.ClipboardRetryState
import app.analytics.api.TransferItem
import app.transfer.TransferJob
import tasks.PostedTask
import tracking.TrackerHost

            /**
             * Case 0 passes the shutdownTimeoutMillis read from processor.c, in milliseconds, to
             * processor.f.a.
             */
            0 -> {
                val processor = c as io.sentry.logger.c_2
                processor.f.a(processor.c.shutdownTimeoutMillis)
            }
            /**
             * Case 1 recreates the activity. The route depends on the API level and on which
             * reflected members ActivityRecreateCompat resolved, and every route that cannot go on
             * ends in a plain recreate().
             */
            1 -> (c as Activity).run {
                // A finishing activity is not recreated by any route.
                if (isFinishing) {
                    return@run
                }

                val mainHandler = ActivityRecreateCompat.handler
                val relaunchMethod = ActivityRecreateCompat.relaunchMethod
                // On API 28 and above, the platform recreate() is used directly and the reflected
                // members are never read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    recreate()
                    return@run
                }

                // API 26 and 27 relaunch through the reflected method
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    // On API 26 and 27, the relaunch below needs the reflected method. Without it,
                    // the plain recreate runs, which is also what keeps the later relaunchMethod!!
                    // from failing.
                    if (relaunchMethod == null) {
                        recreate()
                        return@run
                    }
                }
                // If neither handler field resolved, the reflected route is not tried.
                if (ActivityRecreateCompat.primaryHandlerField == null
                    && ActivityRecreateCompat.fallbackHandlerField == null
                ) {
                    recreate()
                    return@run
                }

                try {
                    // A null token or a null instance skips past the return below to the plain
                    // recreate() at the end.
                    val token = ActivityRecreateCompat.tokenField[this]
                    if (token != null) {
                        val instance = ActivityRecreateCompat.instanceField[this]
                        if (instance != null) {
                            val currentActivityApplication = application
                            val lifecycleCallbacks = RecreateCallbacks(this)
                            // The callbacks are registered before the relaunch starts, and task
                            // kind 3 with the token is only queued on the handler, so it runs in a
                            // later message rather than inline.
                            currentActivityApplication.registerActivityLifecycleCallbacks(lifecycleCallbacks)
                            mainHandler.post(PostedTask(3, lifecycleCallbacks, false, token))

                            try {
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                                ) {
                                    // The !! cannot fail here, because on these two API levels a
                                    // null relaunchMethod already returned through the fallback
                                    // above.
                                    relaunchMethod!!.invoke(
                                        instance, token, null, null, 0, false, null, null, false, false,
                                    )
                                } else {
                                    // This branch covers the levels below API 26, which still get
                                    // the registered callbacks and the queued tasks around a plain
                                    // recreate().
                                    recreate()
                                }
                            } finally {
                                // The finally block queues task kind 4 with the application and
                                // the callbacks even when the relaunch throws. That exception then
                                // reaches the outer catch, and a plain recreate() follows.
                                mainHandler.post(PostedTask(4, currentActivityApplication, false, lifecycleCallbacks))
                            }
                            // On success this returns, so the fallback recreate() below does not
                            // run a second time.
                            return@run
                        }
                    }
                } catch (e: Throwable) {
                }
                // any failure above falls back to a plain recreate
                recreate()
            }

            2 -> {
                val state: ClipboardRetryState = (c as ClipboardRetryState)
                // Case 2 hands the retry state back to its own scheduler.
                state.scheduler.schedule(state)
            }

            3 -> {
                val self: UploadIntentStore = this@c_2.c as UploadIntentStore
                val buffer: z = (self.state as z)
                // The log line is written only after buffer.A() returns; if it throws, nothing is
                // logged.
                buffer.A()
                (self.owner as TransferItem).logger.log("Replay buffer cleared")
            }

            4 -> run {
                ((this.c as j_2).d as ContactActionLambda).invoke()
            }

            5 -> {
                val host: z = this.c as z
                val tracerState: TrackerHost = (host.d as TrackerHost)
                val self = k0_2(host, 27)
                (tracerState as ComposableLambdas).register(self)
            }

            /**
             * Case 6 drains a legacy file queue. Each round reads up to batchSize events, uploads
             * them and pops the uploaded entries, and any uploader error ends the whole flush.
             */
            6 -> run {
                val self: ContactRepairAction = (c as ContactRepairAction)
                val config: TransferItem = self.config
                val monitor = config.networkMonitor

                // The flush stops only when a monitor exists and reports no connection; with no
                // monitor it goes on. This return leaves the whole enclosing function, not just
                // the run block.
                if (monitor != null && !monitor.isConnected()) {
                    config.logger.log("Network isn't connected.")
                    return
                }
                // With no cache directory configured, there is nothing to flush.
                val dir = config.cacheDirPath ?: return
                val file = File(dir)
                // The queue file sits in that directory as cacheFileName plus ".tmp", for example
                // "events" gives "events.tmp".
                val file2 = File(file, config.cacheFileName + ".tmp")
                if (!a_2.o(file2, config)) return
                var parser: FetchOffersState? = null
                try {
                    parser = TransferJob().apply {
                        manualFlushBohEvents = false
                        this.file = file2
                        manualFlushBohEvents = true
                    }.openOrCreate()

                    // The loop ends only when the queue size reaches 0 or an exception reaches the
                    // outer catch, so each round relies on its pops to shrink the queue.
                    while (parser.size != 0) {
                        var deleteCount = 0
                        val events = mutableListOf<PostHogEvent>()

                        val isEmptyArray: MutableIterator<ByteArray> = i_2(parser)
                        while (isEmptyArray.hasNext()) {
                            val bytes = isEmptyArray.next()
                            try {
                                ByteArrayInputStream(bytes).use {
                                    val params: ContactClipboardCopyParams = config.createParams()
                                    val reader: BufferedReader = BufferedReader(
                                        InputStreamReader(it, Charsets.UTF_8), 8192,
                                    )
                                    // Each entry is read as UTF-8 JSON into a PostHogEvent, with
                                    // fresh params for every entry.
                                    val event: PostHogEvent? = params.gson.fromJson(
                                        reader,
                                        EventTypeToken().type,
                                    )
                                    // Only parsed events are counted for deletion. A null result
                                    // or a parse error hands the iterator to closeIterator
                                    // instead.
                                    if (event != null) {
                                        events.add(event)
                                        deleteCount++
                                    } else {
                                        self.closeIterator(isEmptyArray, null)
                                    }
                                }
                            } catch (e: Throwable) {
                                self.closeIterator(isEmptyArray, e)
                            }

                            // Reading stops at the batch cap; for example, with batchSize 50 a
                            // round collects at most 50 events.
                            if (events.size >= config.batchSize) {
                                break
                            }
                        }

                        if (events.isNotEmpty()) {
                            // The flag starts true, so a successful upload deletes the batch. A
                            // CachedWriteState with status 400 or above also deletes it (404 and
                            // 500 delete, 302 keeps), and an IOException deletes it unless
                            // a_2.w(e) is true. Both errors are rethrown after the finally block
                            // runs.
                            var shouldNotRetry = true
                            try {
                                self.uploader.upload(events)
                            } catch (e: CachedWriteState) {
                                shouldNotRetry = e.statusCode >= 400
                                throw e
                            } catch (e: IOException) {
                                shouldNotRetry = a_2.w(e).not()
                                throw e
                            } finally {
                                if (shouldNotRetry && deleteCount > 0) {
                                    // This pops deleteCount entries from the head of the queue. An
                                    // empty queue calls a_2.j with the file and stops popping,
                                    // while any other pop error is logged and popping continues.
                                    for (item in 1..deleteCount) {
                                        try {
                                            parser.pop()
                                        } catch (e: NoSuchElementException) {
                                            // the queue is empty, no need to pop anymore
                                            a_2.j(file2, config)
                                            break
                                        } catch (ioException: Throwable) {
                                            config.logger.log("Error deleting file: $ioException.")
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure, including a rethrown upload error, is logged and ends the
                    // flush, and entries that were not popped stay in the file.
                    config.logger.log("Flushing legacy events failed: $e.")
                } finally {
                    try {
                        // parser is still null when openOrCreate threw, and errors from close are
                        // ignored.
                        parser?.close()
                    } catch (e: Throwable) {
                    }
                }
            }

