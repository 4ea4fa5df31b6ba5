package app.ui.files

import app.auth.Account
import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.FileKeyConfirmation

// The names OutboxSubmitLambda (the own-file-keys approval submitted from the Files tab) calls.

/** The account whose device the approved file keys were confirmed for (the review's [FileKeyConfirmation]). */
val ApprovalResult.device: Account
    get() = (request as? FileKeyConfirmation)?.accountId
        ?: throw IllegalStateException("File security changed. Refresh to check it again.")

/**
 * The Files tab's own-file-keys state after a submitted approval: [kind] 2 once the file keys were
 * imported (the keys-differ review it answered is closed), 3 once receive setup finished (file
 * security is on).
 */
internal class FilesStateLambda(private val viewModel: FilesViewModel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                viewModel.refusedRequest = null
                viewModel.keysDiffer.value = false
            }
            3 -> viewModel.onSecurityReady()
        }
    }
}
