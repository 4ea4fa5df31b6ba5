package app.clipboard

import androidx.lifecycle.viewModelScope
import app.auth.ClipMismatchException
import app.ui.remotefiles.BrowseTarget
import app.ui.remotefiles.CancelTimeoutAction
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel
import com.pritabex.app.data.model.BrowseEntry
import java.io.File
import kotlinx.coroutines.launch

/**
 * Downloads [entry] of the open device while [token] is still the state shown, then hands the
 * file, the session and the download's end ([CancelTimeoutAction] 1) to [then]; a failure's
 * message goes to [onError].
 */
class FileDownloadTask(
    private val viewModel: RemoteFilesViewModel,
    private val token: BrowseTarget?,
    private val entry: BrowseEntry,
    private val then: suspend (Any?, Any?, Any?) -> Any?,
    private val onError: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val (state, session) = viewModel.resolveSession(token) ?: return
        val device = (state as? FileList)?.device ?: return
        viewModel.startDownload(entry.path) {
            val done = CancelTimeoutAction(viewModel.activeDisposable, viewModel, 1)
            viewModel.viewModelScope.launch {
                try {
                    when (val result = viewModel.fetch(device, entry, session)) {
                        is File -> then(result, session, done)
                        else -> onError(result.toString())
                    }
                } catch (e: ClipMismatchException) {
                    onError(e.message ?: "Session changed")
                }
            }
        }
    }
}
