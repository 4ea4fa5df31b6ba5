package app.ui.actions

import app.ui.contacts.ContactLoadCoroutine
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * A files-screen action run under a claimed request slot (`app.async.SuspendAction` kind 12 passes
 * kind 2): kind 2 is the contacts reload [ContactLoadCoroutine], which publishes the contacts files
 * can be sent to while [request] is still current, or reports a failed reload.
 */
class FileActionTask(
    private val viewModel: FilesViewModel,
    private val request: ActionScope,
    continuation: Continuation<*>?,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.ContactLoadCoroutine(request)
}
