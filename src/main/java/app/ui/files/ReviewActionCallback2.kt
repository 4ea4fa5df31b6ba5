/*
 * Runs one action for an approval review result, chosen by kind. Kind 0 enables contact files
 * directly. Kind 1 launches an enable action and, if that yields a scope, commits the review
 * together with its compared code. Kind 2 retries only while the review is still the current
 * approval and the view model is idle. Every other kind just stores the review as the approval
 * state.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope

import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.FileDownloadAction

import kotlinx.coroutines.launch

import app.diagnostics.SentryScopeCallback

class ReviewActionCallback2(
    val viewModel: FilesViewModel,
    val review: ApprovalResult,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> viewModel.enableContactFiles(review.account, null, review.approved, 14)
            1 -> {
                val comparedCode = review.comparedCode
                // launchAction can return null, and in that case nothing is committed.
                viewModel.launchAction(
                    review.account,
                    "enableContactFiles",
                    FilesViewModelCallback(viewModel, 8),
                    4,
                )?.let { destinationVersion ->
                    viewModel.viewModelScope.launch { viewModel.commit(destinationVersion, review, comparedCode) }
                }
            }
            2 -> {
                // A review that is no longer the current one, or a busy view model, makes this a
                // no-op.
                if (viewModel.approvalState.value == review && !viewModel.busy.value) {
                    val account = review.account
                    val callback = FilesViewModelCallback(viewModel, 15)
                    (viewModel.auth.execute(
                        FileDownloadAction(viewModel, account, true, "enableContactFiles", callback, 2),
                    ) as ActionScope?)?.let { destinationVersion ->
                        try {
                            // Runs only once a scope has been obtained; any exception here is
                            // swallowed, so the retry still launches.
                            io.sentry.Sentry.captureMessage("own_file_keys_review: codes_mismatch_declined", SentryScopeCallback(2))
                        } catch (e: Exception) {
                            // Failures in diagnostics are ignored
                        }
                        viewModel.viewModelScope.launch { viewModel.runRetry(destinationVersion, review) }
                    }
                }
            }
            // Kind 3 behaves exactly like the else branch.
            3 -> {
                viewModel.approvalState.value = review
            }
            else -> {
                viewModel.approvalState.value = review
            }
        }
    }
}
