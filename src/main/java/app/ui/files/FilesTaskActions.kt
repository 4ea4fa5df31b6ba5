package app.ui.files

import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.FileEntry
import com.pritabex.app.data.repository.SecureShareImportMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Files tab's action bodies that `app.async.BackgroundTaskLambda` runs in a claimed request slot
// (cases 18 to 21); each does its work through FilesViewModel's repositories.

/** Kind 0 cancels the outgoing transfer [transferId]: its outbox entry and outbox copy are removed (case 19). */
class FilesSuspendLambda(
    private val viewModel: FilesViewModel,
    private val transferId: String,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        check(kind == 0) { "FilesSuspendLambda kind $kind" }
        viewModel.fileRepository.deleteOutboxItem(transferId)
    }
}

/** Discards the secure-share draft [draft] and lists the drafts left (case 18). */
class SecureShareDraftDiscard(
    private val viewModel: FilesViewModel,
    private val draft: SecureShareImportMetadata,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel._pendingImports.value = withContext(Dispatchers.IO) {
            viewModel.secureShareImportStore.removeExistingImport(draft)
            viewModel.secureShareImportStore.listAllMetadata()
        }
    }
}

/** Refreshes the Files tab's inbox and outbox for [session] (case 20). */
class FilesSessionRefresh(
    private val viewModel: FilesViewModel,
    private val session: AuthSessionSnapshot,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.fileRepository.refreshInbox(true, session)
        viewModel.fileRepository.refreshOutbox(session)
    }
}

/**
 * Repairs this account's contact identity after the user confirmed the review (case 21, which
 * `ReviewActionCallback` kind 0 starts under the "identityRepair" slot): a new contact key set is
 * made and the old keys are kept. A refused repair throws, so the case shows that it could not be confirmed.
 */
class ContactIdentityRepair(
    private val viewModel: FilesViewModel,
    private val request: ActionScope,
    private val review: FileEntry? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = viewModel.fileRepository.manualE2e.security.confirmRepair(true)
        if (result is FailureResult) throw IllegalStateException(result.code)
        viewModel.finishRequest(request) {
            viewModel.errorMessage.value = "New contact identity created. Old keys were preserved; verify contacts before sending again."
            // The finished repair's review is dismissed (a review shown again meanwhile stays).
            if (review != null) viewModel.dismissReview(review)
        }
    }
}
