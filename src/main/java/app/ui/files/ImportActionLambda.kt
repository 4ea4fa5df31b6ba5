/*
 * Runs a repository-backed action for a target through the view model, then always queues a locked
 * follow-up step on the same target.
 */
package app.ui.files

import com.pritabex.app.data.repository.TransferRecord as AccountRepository
import kotlinx.coroutines.CoroutineScope

class ImportActionLambda(
    private val variant: Int,
    private val repository: AccountRepository,
    private val target: ActionScope,
    private val viewModel: FilesViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            viewModel.runSuspendAction(target, RepositoryResultHandler(variant, repository, target, viewModel))
        } finally {
            // This runs even if the action throws or is cancelled. Variant 0 picks one follow-up,
            // and every other value picks the other.
            when (variant) {
                0 -> viewModel.runWithLock(target, FilesActionLambda(viewModel, 20))
                else -> viewModel.runWithLock(target, FilesCallback(viewModel, 5))
            }
        }
    }
}
