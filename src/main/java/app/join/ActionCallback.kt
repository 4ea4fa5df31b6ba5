package app.join

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.Window

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.posthog.internal.PostHogBatchEvent
import com.posthog.internal.PostHogFlagsRequest
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.RemoteFilesComponents

import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

import app.analytics.AnalyticsSession
import app.telemetry2.ReplayState
import app.ui.contacts.ContactActionLambda
import app.ui.remotefiles.Crumb
import app.ui.remotefiles.DeviceList
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel

import io.sentry.android.core.internal.util.j_2
import io.sentry.config.a_2

import concurrent.CoroutineLauncher
import concurrent.CoroutineScopeHolder
import dialogs.setStateValue
import handlers.CoroutineContextHolder
import logging.LogHelper
import logs.LogRecord
import messages.SnackbarMessageTask
import network.BatchEventType
import network.ContactClickHandler
import network.FlagsRequestType
import network.ListPayloadType
import network.LogsPayloadType
import tasks.DrawCallback
import tasks.GuardedTask
import views.ViewChecks

/**
 * Dispatches on kind. The types of first, second and the argument depend on kind, and a mismatch
 * fails with ClassCastException when invoked.
 */
class ActionCallback(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Any? {

    // Takes the two stored values in reverse order.
    constructor(kind: Int, second: Any?, flag: Boolean, first: Any?) : this(kind, first, second)

    /**
     * The arguments come in a different order from the primary constructor, with kind last.
     */
    constructor(first: Any?, second: Any?, url: String, kind: Int) : this(kind, first, second)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // Kind 0: the field state is updated before the view model, so the text field
                // keeps the typed value and selection.
                val viewModel = first as SignInViewModel
                val state = second as MutableState<TextFieldValue>
                val value = p1 as TextFieldValue
                state.value = value
                viewModel.setEmail(value.text)
            }
            1 -> {
                // A null controller skips the hide, but verification still runs.
                val keyboardController = second as SoftwareKeyboardController?
                val viewModel = first as SignInViewModel
                keyboardController?.hide()
                viewModel.verifyCode()
            }
            2 -> {
                val prefs = first as SharedPreferences
                val state = second as MutableState<Boolean>
                val expanded = p1 as Boolean
                state.value = expanded
                // apply() writes asynchronously, so the state changes on screen before the
                // preference is stored.
                prefs.edit().putBoolean("remote_help_expanded", expanded).apply()
            }
            3 -> {
                val scope = first as CoroutineScopeHolder
                val snackbarHostState = second as SnackbarHostState
                val msg = p1 as String
                CoroutineLauncher.launch(scope, null, null, SnackbarMessageTask(snackbarHostState, msg, null, 14), 3)
            }
            // Passes the device list's action token with the connect request.
            4 -> (first as RemoteFilesViewModel)
                .connectDevice(p1 as RemoteDeviceInfo, (second as DeviceList).actionToken)
            5 -> {
                val vm = first as RemoteFilesViewModel
                val list = second as FileList
                val next = p1 as BrowseEntry
                // A null result means there is no session for this token, so the click does
                // nothing.
                val pair = vm.resolveSession(list.actionToken)
                if (pair != null) {
                    val (target, session) = pair
                    // Only navigates if the current target is still a file list containing the
                    // clicked entry. Clicks from a list that has since been replaced are dropped.
                    val current = target as? FileList
                    if (current != null && next in current.entries) {
                        val device = current.device
                        // Appends one crumb. A path of two crumbs becomes three, with the entry's
                        // name and path last.
                        val crumbs = current.crumbs + Crumb(next.name, next.path)
                        val task = RemoteFilesComponents(vm, device, crumbs, session, null)
                        vm.runner.execute(GuardedTask(session, vm, false, task))
                    }
                }
            }

            6 -> {
                val session = first as AnalyticsSession
                val telemetry = session.telemetry
                val window = second as Window
                val view = p1 as View
                // Any Throwable is logged and swallowed, so a replay setup failure never reaches
                // the caller.
                try {
                    val mainHandler = session.mainHandler
                    val dateProvider = telemetry.dateProvider
                    telemetry.options.javaClass
                    val onDrawCallback = DrawCallback(4, session, view)
                    val onDrawThrottlerCallback = ContactActionLambda(session, view, window, 13)
                    val drawListener = j_2(view, mainHandler, dateProvider, onDrawCallback, onDrawThrottlerCallback)
                    // Only attach while the view can still be observed.
                    if (ViewChecks.isAttached(view)) {
                        val viewTreeObserver = view.viewTreeObserver
                        if (viewTreeObserver != null) {
                            viewTreeObserver.addOnDrawListener(drawListener)
                        }
                    }
                    // The replay state is stored for this view even when the listener was not
                    // attached.
                    val replayState = ReplayState(drawListener)
                    session.replayStates.put(view, replayState)
                } catch (e: Throwable) {
                    LogHelper.logError("Session Replay onDecorViewReady failed: ", e, '.', telemetry.logger)
                }
            }

            7 -> {
                // Groups the records into a resourceLogs payload and posts it to the logs endpoint.
                val api = first as ContactClickHandler
                val resourceAttributesHolder = second as Lazy<Map<String, Any?>>
                val records = p1 as List<LogRecord>
                // The Lazy computes the resource attributes on first use and reuses them for later
                // batches.
                val resourceAttributes = resourceAttributesHolder.value
                val config = api.config
                val sdkName = config.sdkName
                val sdkVersion = config.sdkVersion
                val resource = LinkedHashMap<String, Any?>()
                resource.putAll(resourceAttributes)
                // Written after putAll, so the SDK name and version replace any same-named
                // resource attributes.
                resource["telemetry.sdk.name"] = sdkName
                resource["telemetry.sdk.version"] = sdkVersion
                val logRecords = ArrayList<Map<String, Any?>>(records.size)
                for (record in records) {
                    val attributes = LinkedHashMap<String, Any?>()
                    val distinctId = record.distinctId
                    val severity = record.severity
                    val featureFlags = record.featureFlags
                    // Optional fields are only added when present, so absent values never appear
                    // as null.
                    if (distinctId != null) {
                        attributes["posthogDistinctId"] = distinctId
                    }
                    val sessionId = record.sessionId
                    if (sessionId != null) {
                        attributes["sessionId"] = sessionId
                    }
                    val screenName = record.screenName
                    if (screenName != null) {
                        attributes["screen.name"] = screenName
                    }
                    val appState = record.appState
                    if (appState != null) {
                        attributes["app.state"] = appState
                    }
                    if (!featureFlags.isEmpty()) {
                        attributes["feature_flags"] = featureFlags
                    }
                    // Added last, so a record's own attributes override the keys set above when
                    // names collide.
                    attributes.putAll(record.attributes)
                    val entry = LinkedHashMap<String, Any?>()
                    entry["timeUnixNano"] = record.timeUnixNano
                    entry["observedTimeUnixNano"] = record.observedTimeUnixNano
                    entry["severityNumber"] = severity.number
                    entry["severityText"] = severity.text
                    entry["body"] = mapOf("stringValue" to record.body)
                    // The attributes key is left out entirely when there is nothing to send.
                    if (!attributes.isEmpty()) {
                        entry["attributes"] = a_2.N(attributes)
                    }
                    val traceId = record.traceId
                    if (traceId != null) {
                        entry["traceId"] = traceId
                    }
                    val spanId = record.spanId
                    if (spanId != null) {
                        entry["spanId"] = spanId
                    }
                    val flags = record.flags
                    if (flags != null) {
                        // Converted to Int before it goes into the payload.
                        entry["flags"] = flags.toInt()
                    }
                    logRecords.add(entry)
                }
                val payload = mapOf(
                    "resourceLogs" to listOf(
                        mapOf(
                            "resource" to mapOf("attributes" to a_2.N(resource)),
                            "scopeLogs" to listOf(
                                mapOf(
                                    "scope" to mapOf("name" to sdkName, "version" to sdkVersion),
                                    "logRecords" to logRecords,
                                ),
                            ),
                        ),
                    ),
                )
                // The API token is sent as a query parameter on the logs URL.
                val url = api.baseUrl() + "/i/v1/logs?token=" + config.apiToken
                // The kind 8 callback serializes the payload into the request body when the stream
                // is provided.
                api.send(api.buildRequest(url, ActionCallback(api, payload, url, 8)))
            }

            8 -> {
                val api = first as ContactClickHandler
                val payload = second as Map<*, *>
                val stream = p1 as OutputStream
                val serializer = api.config.serializer()
                // Kinds 8–11 write UTF-8 JSON through an 8 KB buffer. The writer is flushed but
                // not closed, so the stream stays open for the caller.
                val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                serializer.gson.toJson(payload, LogsPayloadType().type, writer)
                // Without this flush, buffered JSON may never reach the stream.
                writer.flush()
            }

            9 -> {
                val event = first as PostHogBatchEvent
                val api = second as ContactClickHandler
                val stream = p1 as OutputStream
                // Stamped just before serialization, so sentAt reflects the send time rather than
                // the creation time.
                event.sentAt = api.config.dateProvider.currentDate()
                val serializer = api.config.serializer()
                val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                serializer.gson.toJson(event, BatchEventType().type, writer)
                writer.flush()
            }

            10 -> {
                val api = first as ContactClickHandler
                val items = second as List<*>
                val stream = p1 as OutputStream
                val serializer = api.config.serializer()
                val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                serializer.gson.toJson(items, ListPayloadType().type, writer)
                writer.flush()
            }

            11 -> {
                val api = first as ContactClickHandler
                val request = second as PostHogFlagsRequest
                val stream = p1 as OutputStream
                val serializer = api.config.serializer()
                val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                serializer.gson.toJson(request, FlagsRequestType().type, writer)
                writer.flush()
            }

            // Cancels a pending post of the runnable. If it has already run, nothing happens.
            12 -> (first as CoroutineContextHolder).handler.removeCallbacks(second as Runnable)

            13 -> (first as MainActivity).let {
                // The link is delivered before the flag is cleared.
                it.deliverDeepLink(Uri.parse(p1 as String))
                (second as MutableState<Boolean>).setStateValue(false)
            }

            else -> {
                (second as MutableState<String>).value = p1 as String
                (first as MutableState<Boolean>).setStateValue(false)
            }
        }
        // Every kind returns Unit, so callers can't use the result.
        return Unit
    }
}
