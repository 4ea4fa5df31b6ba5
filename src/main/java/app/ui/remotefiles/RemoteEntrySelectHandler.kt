/*
 * Turns a selected entry into a queued download. It builds a FileActionHandler and wraps it in
 * FileDownloadSuspend. It then packs that with the view model, the list's current action token and
 * the entry into a FileDownloadTask, and enqueues the task on the view model's token store.
 */
package app.ui.remotefiles

import android.content.Context
import app.clipboard.FileDownloadTask
import com.pritabex.app.data.model.BrowseEntry

private class RemoteEntrySelectHandler(
    val repository: RemoteFilesViewModel,
    val state: FileList,
    val onError: (Any?) -> Unit,
    val context: Context,
    val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Any argument that is not a non-null BrowseEntry makes this cast throw.
        val fileEntry = p1 as BrowseEntry
        // Both branches are identical, except that mode 0 gives the handler 2 and any other mode
        // gives it 3.
        when (mode) {
            0 -> {
                val actionToken = state.actionToken
                val handler = FileActionHandler(context, onError, 2)
                val op = FileDownloadSuspend(repository, handler, null)
                val task = FileDownloadTask(repository, actionToken, fileEntry, op, onError)
                repository.tokenStore.enqueue(task)
            }

            else -> {
                val actionToken = state.actionToken
                val handler = FileActionHandler(context, onError, 3)
                val op = FileDownloadSuspend(repository, handler, null)
                val task = FileDownloadTask(repository, actionToken, fileEntry, op, onError)
                repository.tokenStore.enqueue(task)
            }
        }
    }
}
