package com.pritabex.app.data.repository

import app.auth.Account
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import app.ui.files.onContactSecurityCheckFailed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Kind 7: checks the file security of the contact [recipientUserId] for [account] under the
 * "security" request: this device's transfer state is brought up to date and the contact's key set
 * resolved; a failure is shown while the request is still current.
 */
class FolderTask(
    private val viewModel: FilesViewModel,
    private val recipientUserId: String,
    private val account: Account,
    private val request: ActionScope,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            7 -> try {
                val manualE2e = viewModel.fileRepository.manualE2e
                val e2eScope = manualE2e.openScope(false)
                manualE2e.loadState(e2eScope, false)
                manualE2e.resolveRecipientKeySet(e2eScope, recipientUserId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (viewModel.isRequestCurrent(request) && viewModel.isOwner(account)) viewModel.onContactSecurityCheckFailed(e)
            }
            else -> throw IllegalStateException("FolderTask has no kind $kind")
        }
    }
}
