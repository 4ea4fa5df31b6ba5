package callbacks

import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel
import com.pritabex.app.data.model.BrowseEntry

/** List callbacks; kind 5 opens a remote file list's entry (a folder opens, a file is saved to Downloads). */
class ActionCallback(
    private val kind: Int,
    private val viewModel: Any?,
    private val holder: Any?,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            5 -> {
                val viewModel = viewModel as RemoteFilesViewModel
                viewModel.openEntry(holder as FileList, p1 as BrowseEntry, viewModel::showMessage)
            }
            else -> throw IllegalArgumentException("ActionCallback kind $kind")
        }
    }
}
