package app.ui.savedclips

import android.os.Build
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.work.impl.model.WorkSpec
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.data.model.DeviceRenameRequest
import io.sentry.k4_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.settings.SettingsEmailPrompt
import app.settings.SettingsViewModel
import app.auth.AuthSession
import app.auth.ErrorMessages

/**
 * Runs one of several suspend actions selected by [mode]. What [receiver], [firstArg] and
 * [secondArg] hold depends on the mode; modes 4 and 6 work on the scope passed to [invoke].
 */
class SettingsActionsLambda(
    private val mode: Int,
    private val receiver: Any?,
    private val firstArg: Any?,
    private val secondArg: Any?
) : suspend (Any?) -> Any? {

    /**
     * Mode 4: the completer goes in firstArg and the block in secondArg; the block later runs on
     * the invoking scope.
     */
    constructor(block: suspend CoroutineScope.() -> Any?, completer: j0.i_2) : this(4, null, completer, block)

    constructor(viewModel: SavedClipsViewModel) : this(0, null, viewModel, null)

    /**
     * Mode 6: the tracker goes in firstArg and the constraints in secondArg; the invoking scope
     * must be a ProducerScope.
     */
    constructor(constraints: s2.h_2, tracker: x2.e_2) : this(6, null, tracker, constraints)

    override suspend fun invoke(scope: Any?): Any? {
        when (mode) {
            0 -> {
                val repository = firstArg as SavedClipsViewModel
                val state = repository.uiState
                val current = state.value
                // Reloads every clip and replaces only the clips field; the other UI state fields
                // are kept.
                val clips = repository.repository.dao.getAll()
                state.value = current.copy(clips = clips)
            }
            1 -> {
                val session = secondArg as AuthSession
                val vm = receiver as SettingsViewModel
                val state = vm.state
                try {
                    vm.session.mark(session)
                    val response = vm.api.requestAccountDeletionOtp(AccountDeleteOtpRequest(firstArg as String), session)
                    // The session is marked both before and after the request, and skipped after
                    // it if the call throws.
                    vm.session.mark(session)
                    // Success moves to awaiting OTP and clears any earlier message.
                    if (response.code() == 202 || response.isSuccessful) {
                        state.value = state.value.copy(
                            otpStatus = SettingsEmailPrompt.AWAITING_OTP,
                            message = null,
                            authPending = false
                        )
                    } else {
                        state.value = state.value.copy(authPending = false, message = "Request failed (${response.code()})")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so it is never shown as an error message.
                    if (e is CancellationException) throw e
                    // With no busy view the error is dropped and authPending keeps its value.
                    if (vm.busyView() != null) {
                        k4_2.i(k5.p_2(13))
                        state.value = state.value.copy(
                            message = ErrorMessages.throwableErrorMessage(vm.appContext, e, "settings"),
                            authPending = false
                        )
                    }
                }
            }
            2 -> {
                val name = firstArg as String
                val vm = receiver as SettingsViewModel
                try {
                    val response = vm.api.renameDevice(secondArg as String, DeviceRenameRequest(name))
                    if (response.isSuccessful) {
                        // The new name is saved to preferences before state changes; apply()
                        // writes in the background.
                        vm.session.preferences().edit().putString("device_name", name).apply()
                        vm.state.value = vm.state.value.copy(
                            deviceName = name,
                            deviceNameEditing = false,
                            deviceNameDraft = "",
                            deviceNameSaving = false,
                            deviceNameError = null
                        )
                    } else {
                        val message = when (response.code()) {
                            401 -> "Your session expired. Sign in again and retry."
                            403 -> "This account cannot rename that device."
                            else -> "Couldn't change the device name (${response.code()})"
                        }
                        vm.state.value = vm.state.value.copy(deviceNameSaving = false, deviceNameError = message)
                    }
                } catch (e: Exception) {
                    // Any thrown exception ends the saving state and shows the connection message.
                    vm.state.value = vm.state.value.copy(
                        deviceNameSaving = false,
                        deviceNameError = "Couldn't reach PritaBex. Check your connection and retry."
                    )
                }
            }
            3 -> {
                val list = (secondArg as State<List<Any?>>).value
                // Seeks toward the second-to-last entry, so the list needs at least two items; for
                // three items this is index 1.
                val target = list[list.size - 2]
                (receiver as SeekableTransitionState<Any?>).seekTo(
                    (firstArg as MutableFloatState).floatValue,
                    target
                )
            }
            4 -> {
                val completer = firstArg as j0.i_2
                try {
                    // The block runs with the invoking scope as its receiver, and its result
                    // completes the completer.
                    val value = (secondArg as suspend CoroutineScope.() -> Any?).invoke(scope as CoroutineScope)
                    completer.a(value)
                } catch (e: CancellationException) {
                    // Marks the completer as settled and cancels its future.
                    completer.d = true
                    val future = completer.b
                    // The completer's fields are cleared only if the future's cancel succeeds.
                    if (future != null && future.c.cancel(true)) {
                        completer.a = null
                        completer.b = null
                        completer.c = null
                    }
                } catch (t: Throwable) {
                    // Failures other than cancellation are passed to the completer.
                    completer.b(t)
                }
            }
            5 -> {
                val worker = secondArg as s2.y_2
                val wrapper = receiver as t2.e0
                val spec = wrapper.a
                val context = wrapper.b
                val foregroundUpdater = firstArg as c3.p_2
                val taskExecutor = wrapper.d_3
                // Expedited work on older platforms is set up on the main thread first.
                if (spec.expedited && Build.VERSION.SDK_INT < 31) {
                    val mainThreadExecutor = taskExecutor.d
                    withContext(
                        mainThreadExecutor.asCoroutineDispatcher(),
                        c3.k0_2(worker, spec, foregroundUpdater, context, null, 1) as suspend CoroutineScope.() -> Any?
                    )
                }
                s2.z.d().a(t2.f0.a, "Starting work for " + spec.workerClassName)
                val future = worker.b()
                // This is the only mode that returns a value other than Unit.
                return t2.f0.a(future, worker)
            }
            6 -> {
                val tracker = firstArg as x2.e_2
                val producer = scope as ProducerScope<Any?>
                val request = (secondArg as s2.h_2).a()
                // With no request, the channel closes and no callback is registered.
                if (request == null) {
                    producer.channel.close()
                    return Unit
                }
                // The job is launched first because the callback is built with it.
                val job = producer.launch(block = a8.f_2(tracker, producer, null, 17) as suspend CoroutineScope.() -> Unit)
                val callback = x2.d_2(job, producer)
                s2.z.d().a(x2.k.a, "NetworkRequestConstraintController register callback")
                tracker.a.registerNetworkCallback(request, callback)
                // Suspends until the producer closes, then runs the cleanup with the tracker and
                // callback.
                producer.awaitClose(c3.b_2(7, tracker, callback) as () -> Unit)
            }
            else -> {
                // Any other mode collects the flow for this spec until the flow ends.
                val spec = secondArg as WorkSpec
                (receiver as f3.b_2).b(spec).collect(x2.j_2(0, firstArg as x2.g_2, spec))
            }
        }
        return Unit
    }
}
