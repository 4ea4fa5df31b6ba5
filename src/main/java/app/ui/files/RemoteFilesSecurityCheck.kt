package app.ui.files

import androidx.lifecycle.viewModelScope
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.ui.remotefiles.RemoteFilesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a remote-files step ([block]) for [session] as the tab's listing job; a session that
 * changed meanwhile ends it with the tab's error. [interactive] steps show the loading indicator.
 */
class FileSecurityCheck(
    private val session: AuthSessionSnapshot,
    private val viewModel: RemoteFilesViewModel,
    private val interactive: Boolean,
    private val block: suspend (CoroutineScope) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.startListing(interactive) {
            viewModel.viewModelScope.launch {
                try {
                    block(this)
                } catch (e: ClipMismatchException) {
                    viewModel.reportError(e.message ?: "Session changed")
                }
            }
        }
    }
}
