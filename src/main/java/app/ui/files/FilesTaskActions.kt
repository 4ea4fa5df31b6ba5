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

/**
 * The cancel of the outgoing transfer [transferId] that `app.async.BackgroundTaskLambda` case 19
 * runs: the first commit's [RepairCheckLambda] with the same captures (kind 0 cancels the transfer,
 * a contact batch's or an own device's upload, and syncs the Files state again).
 */
fun FilesSuspendLambda(
    viewModel: FilesViewModel,
    transferId: String,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    kind: Int,
): suspend (CoroutineScope) -> Unit = { RepairCheckLambda(viewModel, transferId, kind).invoke() }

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
