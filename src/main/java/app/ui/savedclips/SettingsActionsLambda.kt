/*
 * Picks one of eight suspend jobs by an integer mode: reloading saved clips into view model state,
 * requesting an account deletion code, renaming a device, seeking an animation transition,
 * completing a future from a coroutine block, starting a worker, or streaming constraint states to
 * a channel or to a listener. The secondary constructors set the mode and fill the argument slots
 * for modes 0, 4 and 6, and every other mode is built with the primary constructor. All casts are
 * unchecked, so arguments that do not match the mode fail with ClassCastException only when invoke
 * runs.
 */
package app.ui.savedclips

import android.os.Build
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.work.impl.model.WorkSpec
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.data.model.DeviceRenameRequest
import io.sentry.Sentry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.settings.DeleteStep
import app.settings.SettingsViewModel
import app.auth.AuthSession
import app.auth.ErrorMessages
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.Constraints
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.awaitWithin
import androidx.work.impl.constraints.NetworkRequestConstraintController
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.utils.workForeground
import com.pritabex.app.data.api.ErrorReportAction
import app.auth.mark
import app.settings.copy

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
     * Mode 4 puts the completer in firstArg and the block in secondArg, the reverse of the
     * parameter order.
     */
    constructor(block: suspend CoroutineScope.() -> Any?, completer: CallbackToFutureAdapter.Completer<Any?>) : this(4, null, completer, block)

    /**
     * Mode 0 keeps the view model in firstArg, and receiver and secondArg stay null.
     */
    constructor(viewModel: SavedClipsViewModel) : this(0, null, viewModel, null)

    /**
     * Mode 6 puts the tracker in firstArg and the constraints in secondArg.
     */
    constructor(constraints: Constraints, tracker: NetworkRequestConstraintController) : this(6, null, tracker, constraints)

    /**
     * The result is Unit in every mode except 5, which returns the value awaited from the worker's
     * future.
     */
    override suspend fun invoke(scope: Any?): Any? {
        when (mode) {
            0 -> {
                val repository = firstArg as SavedClipsViewModel
                val state = repository.mutableUiState
                // The state is read before the DAO query, and copy replaces only clips, so every
                // other field keeps the value read here.
                val current = state.value
                val clips = repository.repository.dao.getAll()
                state.value = current.copy(clips = clips)
            }
            1 -> {
                // In mode 1 firstArg is the string sent in the deletion code request, secondArg
                // the session and receiver the view model.
                val session = secondArg as AuthSession
                val vm = receiver as SettingsViewModel
                val state = vm.state
                try {
                    vm.session.mark(session)
                    val response = vm.api.requestAccountDeletionOtp(AccountDeleteOtpRequest(firstArg as String), session)
                    vm.session.mark(session)
                    // Status 202, or any response reported as successful, moves the flow to the
                    // CONFIRM step and clears the message and the pending flag.
                    if (response.code() == 202 || response.isSuccessful) {
                        state.value = state.value.copy(
                            otpStatus = DeleteStep.CONFIRM,
                            message = null,
                            authPending = false
                        )
                    } else {
                        // A status such as 500 gives the message "Request failed (500)" and also
                        // clears the pending flag.
                        state.value = state.value.copy(authPending = false, message = "Request failed (${response.code()})")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops and is not reported as
                    // an error.
                    if (e is CancellationException) throw e
                    // With no valid session the error is dropped and authPending keeps its value.
                    if (vm.validSession() != null) {
                        Sentry.withScope(ErrorReportAction("settings_delete_code", 13))
                        state.value = state.value.copy(
                            message = ErrorMessages.throwableErrorMessage(vm.appContext, e, "settings"),
                            authPending = false
                        )
                    }
                }
            }
            2 -> {
                // In mode 2 firstArg is the new name, and secondArg is the string passed as the
                // first argument of renameDevice.
                val name = firstArg as String
                val vm = receiver as SettingsViewModel
                try {
                    val response = vm.api.renameDevice(secondArg as String, DeviceRenameRequest(name))
                    if (response.isSuccessful) {
                        // The name is saved to preferences before the state update, which then
                        // clears the draft and closes editing.
                        vm.session.preferences().edit().putString("device_name", name).apply()
                        vm.state.value = vm.state.value.copy(
                            deviceName = name,
                            deviceNameEditing = false,
                            deviceNameDraft = "",
                            deviceNameSaving = false,
                            deviceNameError = null
                        )
                    } else {
                        // Only 401 and 403 get their own text, so a status of 500, for example,
                        // gives "Couldn't change the device name (500)".
                        val message = when (response.code()) {
                            401 -> "Your session expired. Sign in again and retry."
                            403 -> "This account cannot rename that device."
                            else -> "Couldn't change the device name (${response.code()})"
                        }
                        vm.state.value = vm.state.value.copy(deviceNameSaving = false, deviceNameError = message)
                    }
                } catch (e: Exception) {
                    // Any exception from the request or the preference write ends saving with the
                    // connection message.
                    vm.state.value = vm.state.value.copy(
                        deviceNameSaving = false,
                        deviceNameError = "Couldn't reach PritaBex. Check your connection and retry."
                    )
                }
            }
            3 -> {
                // In mode 3 receiver is the transition state, firstArg holds the seek fraction and
                // secondArg holds the list state.
                val list = (secondArg as State<List<Any?>>).value
                // The list must have at least two entries. With [A, B, C] the target is B, the
                // second to last, and a shorter list throws IndexOutOfBoundsException.
                val target = list[list.size - 2]
                (receiver as SeekableTransitionState<Any?>).seekTo(
                    (firstArg as MutableFloatState).floatValue,
                    target
                )
            }
            4 -> {
                val completer = firstArg as CallbackToFutureAdapter.Completer<Any?>
                try {
                    // The block runs as an extension on the scope handed to invoke, and its value
                    // completes the future.
                    val value = (secondArg as suspend CoroutineScope.() -> Any?).invoke(scope as CoroutineScope)
                    completer.set(value)
                } catch (e: CancellationException) {
                    // Marks the completer as settled and cancels its future.
                    completer.setCancelled()
                } catch (t: Throwable) {
                    // Any other throwable, Errors included, fails the future and does not escape
                    // invoke.
                    completer.setException(t)
                }
            }
            5 -> {
                // In mode 5 receiver is the wrapper, firstArg the foreground updater and secondArg
                // the worker.
                val worker = secondArg as ListenableWorker
                val wrapper = receiver as WorkerWrapper
                val spec = wrapper.workSpec
                val context = worker.applicationContext
                val foregroundUpdater = firstArg as ForegroundUpdater
                val taskExecutor = worker.taskExecutor
                // Expedited work on older platforms is set up on the main thread first.
                if (spec.expedited && Build.VERSION.SDK_INT < 31) {
                    val mainThreadExecutor = taskExecutor.mainThreadExecutor
                    withContext(
                        mainThreadExecutor.asCoroutineDispatcher(),
                        { workForeground(context, spec, worker, foregroundUpdater, taskExecutor) }
                    )
                }
                Logger.get().debug(Logger.tagWithPrefix("WorkerWrapper"), "Starting work for " + spec.workerClassName)
                // startWork is called only after any foreground setup above has finished, because
                // withContext suspends until its block returns.
                val future = worker.startWork()
                return future.awaitWithin(worker)
            }
            6 -> {
                val tracker = firstArg as NetworkRequestConstraintController
                // The scope passed to invoke must be a ProducerScope, such as one supplied by a
                // channel-backed flow builder.
                val producer = scope as ProducerScope<Any?>
                val request = (secondArg as Constraints).requiredNetworkRequest
                // With no required network request nothing is tracked, and closing the channel
                // lets collectors finish at once.
                if (request == null) {
                    producer.channel.close()
                    return Unit
                }
                // The controller's own flow registers the network callback for the request and
                // unregisters it when collection ends; its states go to the producer.
                tracker.track(secondArg).collect { producer.send(it) }
            }
            else -> {
                // Any mode outside 0 to 6 comes here. Each constraint state from the tracker goes
                // to the listener together with the spec until the flow ends or the coroutine is
                // cancelled.
                val spec = secondArg as WorkSpec
                (receiver as WorkConstraintsTracker).track(spec).collect { (firstArg as OnConstraintsStateChangedListener).onConstraintsStateChanged(spec, it) }
            }
        }
        return Unit
    }
}
