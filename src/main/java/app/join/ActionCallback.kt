/*
 * Adapts one callback class to many UI events. The kind value picks the branch, first and second
 * hold the objects that branch casts and uses, and the invoke argument carries the event value.
 * The branches cover sign-in field edits and code checks, a persisted help toggle, snackbar
 * messages, remote device and folder navigation, handler cleanup, deep links, and closing a dialog
 * while saving a string. A kind paired with stored values of the wrong types fails with a
 * ClassCastException when invoked.
 */
package app.join

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.RemoteFilesComponents

import app.ui.remotefiles.Crumb
import app.ui.remotefiles.DeviceList
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel

import kotlinx.coroutines.launch
import concurrent.CoroutineScopeHolder
import dialogs.setStateValue
import handlers.CoroutineContextHolder
import messages.SnackbarMessageTask
import tasks.GuardedTask

/**
 * Both values are held as Any?, so the caller must supply the types that the chosen kind casts to.
 */
class ActionCallback(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Any? {

    // Takes the two stored values in reverse order.
    constructor(kind: Int, second: Any?, flag: Boolean, first: Any?) : this(kind, first, second)

    constructor(first: Any?, second: Any?, url: String, kind: Int) : this(kind, first, second)

    override fun invoke(p1: Any?): Any? {
        // Any kind not listed here, 6 for example, falls through to the last branch.
        when (kind) {
            0 -> {
                val viewModel = first as SignInViewModel
                val state = second as MutableState<TextFieldValue>
                val value = p1 as TextFieldValue
                // The whole TextFieldValue, including cursor and selection, goes into the field
                // state, while only its text reaches the view model.
                state.value = value
                viewModel.setEmail(value.text)
            }
            1 -> {
                val keyboardController = second as SoftwareKeyboardController?
                val viewModel = first as SignInViewModel
                // Hiding is skipped when no keyboard controller is available.
                keyboardController?.hide()
                viewModel.verifyCode()
            }
            2 -> {
                val prefs = first as SharedPreferences
                val state = second as MutableState<Boolean>
                val expanded = p1 as Boolean
                state.value = expanded
                // apply writes the choice under remote_help_expanded in the background, so it
                // persists, while the state drives the current screen.
                prefs.edit().putBoolean("remote_help_expanded", expanded).apply()
            }
            3 -> {
                val scope = first as CoroutineScopeHolder
                val snackbarHostState = second as SnackbarHostState
                val msg = p1 as String
                scope.launch(block = SnackbarMessageTask(snackbarHostState, msg, null, 14))
            }
            4 -> (first as RemoteFilesViewModel)
                .connectDevice(p1 as RemoteDeviceInfo, (second as DeviceList).actionToken)
            5 -> {
                val vm = first as RemoteFilesViewModel
                val list = second as FileList
                val next = p1 as BrowseEntry
                // A null result means the token no longer maps to a session, and the tap is
                // ignored.
                val pair = vm.resolveSession(list.actionToken)
                if (pair != null) {
                    val (target, session) = pair
                    val current = target as? FileList
                    // The tap counts only if the current target is still a file list that contains
                    // the tapped entry, so taps on a replaced list are dropped.
                    if (current != null && next in current.entries) {
                        val device = current.device
                        // For example, crumbs [root] plus an entry named docs give [root, docs].
                        val crumbs = current.crumbs + Crumb(next.name, next.path)
                        val task = RemoteFilesComponents(vm, device, crumbs, session, null)
                        // The folder load runs on the view model's runner, wrapped in a
                        // GuardedTask tied to the same session.
                        vm.runner.execute(GuardedTask(session, vm, false, task))
                    }
                }
            }

            // Cancels the pending Runnable so that it does not run later on that handler.
            12 -> (first as CoroutineContextHolder).handler.removeCallbacks(second as Runnable)

            13 -> (first as MainActivity).let {
                // Uri.parse does not validate the string; the flag in second is cleared only after
                // delivery.
                it.deliverDeepLink(Uri.parse(p1 as String))
                (second as MutableState<Boolean>).setStateValue(false)
            }

            else -> {
                (second as MutableState<String>).value = p1 as String
                (first as MutableState<Boolean>).setStateValue(false)
            }
        }
        return Unit
    }
}
