/*
 * Runs each received-file download as its own job keyed by request id, so that a later cancel for
 * that id can stop and await it before the cancel's request slot is released.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/** Runs the queued downloads of received files, each as its own job, so that a cancel can stop it. */
class FileTaskQueue(private val viewModel: FilesViewModel) {
    private val running = ConcurrentHashMap<String, Job>()

    suspend fun enqueue(task: BackgroundTask) {
        when (task) {
            is BackgroundTask.Download -> {
                // The lazy start stores the job before it runs, so its completion handler cannot
                // run before the map holds it.
                val job = viewModel.viewModelScope.launch(start = CoroutineStart.LAZY) { viewModel.download(task) }
                running[task.requestId] = job
                // Removes the entry only if it still maps to this job, so a newer download of the
                // same id stays tracked.
                job.invokeOnCompletion { running.remove(task.requestId, job) }
                job.start()
            }
            is BackgroundTask.Cancel -> {
                running.remove(task.requestId)?.cancelAndJoin()
                // The slot is released even when no download was running.
                viewModel.releaseRequest(task.action, null)
            }
        }
    }
}
