package app.ui.contacts

import app.trust.ClipboardKeysetStore
import com.pritabex.app.data.repository.ContactApiSuspendCall
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

/** The removals and blocks waiting out their undo, under the name the receiver callbacks use. */
val ContactInviteViewModel.pendingActions: ClipboardKeysetStore get() = keysetStore

/** Holds [task] under [key] until its undo runs out; a key already held keeps its first task. */
fun ClipboardKeysetStore.schedule(key: ContactUndoKey, task: suspend () -> Boolean) = registerCommitter(key, task)

/** Drops the task held under [key], so it never runs. */
fun ClipboardKeysetStore.undo(key: ContactUndoKey) = unregisterCommitter(key)

/**
 * The removal (kind 1) or block (kind 0) of [contactUserId] that [ContactInviteViewModel.pendingActions]
 * commits once its undo runs out. It is built without a continuation: the store runs it.
 */
class ContactActionTask(
    private val viewModel: ContactInviteViewModel,
    private val contactUserId: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val kind: Int,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        if (kind == 1) viewModel.removeContact(contactUserId) else viewModel.blockContact(contactUserId)
        return true
    }
}

/**
 * Accepts (kind 1) or declines (kind 2) the shared folder [folderId], then reloads the contacts, or
 * shows the failure, as [ContactInviteViewModel.acceptSharedFolder] does.
 */
class FolderInviteTask(
    private val viewModel: ContactInviteViewModel,
    private val folderId: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = viewModel.contactRepository
        val failure = repository.runRequest {
            ContactApiSuspendCall(if (kind == 1) 0 else 1, repository, folderId, repository.currentAccountId().orEmpty()).call() as Response<*>
        }
        if (!viewModel.handleFailure(failure)) viewModel.launchObserver()
    }
}
