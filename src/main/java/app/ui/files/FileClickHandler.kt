/*
 * Handles two file-list clicks behind one (Any?) -> Unit function object, picked by mode: 0 turns
 * a CachedFile into a background download, and any other mode turns a request id string into a
 * cancel. Both paths clear the shared pendingState, then check the session held by the view
 * model's tokenStore. They enqueue onto its taskQueue from viewModelScope, so invoke returns
 * before the task is queued.
 */
package app.ui.files

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.auth.sessionFingerprint
import app.auth.validSession
import com.pritabex.app.data.db.CachedFile
import kotlinx.coroutines.launch

private class FileClickHandler(
    private val mode: Int,
    private val owner: FilesViewModel,
    private val pendingState: MutableState<String?>,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // An argument of the wrong type for the mode throws ClassCastException here,
                // before pendingState is cleared.
                val file = p1 as CachedFile
                pendingState.value = null
                val requestId = file.id
                val ownerScope = file.ownerScope
                val viewModel = owner
                val session = viewModel.tokenStore.validSession()
                // A file with no ownerScope downloads under any valid session, and a scoped file
                // only when the session fingerprint equals it; otherwise the click does nothing.
                if (session != null && (ownerScope == null || session.sessionFingerprint() == ownerScope)) {
                    viewModel.viewModelScope.launch {
                        viewModel.taskQueue.enqueue(
                            BackgroundTask.Download(
                                requestId = requestId,
                                userId = session.userId,
                                accessToken = session.accessToken,
                                sessionFingerprint = session.sessionFingerprint(),
                            ),
                        )
                    }
                }
            }

            else -> {
                val requestId = p1 as String
                pendingState.value = null
                val viewModel = owner
                val session = viewModel.tokenStore.currentIdentity()
                if (session != null) {
                    // The cancel goes ahead only if beginAction returns an action for a key such
                    // as "cancel:r42"; a null result drops the click.
                    val action = viewModel.beginAction(session, "cancel:$requestId")
                    if (action != null) {
                        viewModel.viewModelScope.launch {
                            viewModel.taskQueue.enqueue(
                                BackgroundTask.Cancel(
                                    requestId = requestId,
                                    action = action,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
