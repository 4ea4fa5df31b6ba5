package app.ui.actions

import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import com.pritabex.app.data.repository.SyncSuccess
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * A files-screen action run under a claimed request slot (`app.async.SuspendAction` kind 12 passes
 * kind 2): kind 2 reloads the contacts files can be sent to and publishes them while [request] is
 * still current; a failed reload throws, so the caller reports it.
 */
class FileActionTask(
    private val viewModel: FilesViewModel,
    private val request: ActionScope,
    continuation: Continuation<*>?,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val listed = viewModel.contactsRepository.refreshContacts(Instant.now().toString()) as? SyncSuccess
            ?: throw IOException("Could not refresh contacts")
        viewModel.finishRequest(request) { viewModel.contacts.value = listed.snapshot.contacts }
    }
}
