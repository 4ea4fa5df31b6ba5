package app.trust

import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel
import com.pritabex.app.data.model.BrowseEntry

/**
 * Entry actions of a screen list; kind 13 saves a remote file list's entry to Downloads through the
 * first commit's saveBrowseEntry, the saved
 * location or the failure going to the message callback.
 */
class ContactUiLambda(
    private val viewModel: Any?,
    private val holder: Any?,
    private val callback: Any?,
    private val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        when (kind) {
            13 -> {
                val viewModel = viewModel as RemoteFilesViewModel
                val entry = p1 as BrowseEntry
                val onResult = callback as (String) -> Unit
                saveBrowseEntry(viewModel, holder as FileList, onResult, entry)
            }
            else -> throw IllegalArgumentException("ContactUiLambda kind $kind")
        }
    }
}
