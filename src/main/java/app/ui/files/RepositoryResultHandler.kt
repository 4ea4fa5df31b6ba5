package app.ui.files

import com.pritabex.app.data.repository.TransferRecord

/**
 * Runs a repository operation on [record] and reports success or failure to [target].
 * Mode 0 runs the update, any other mode the removal.
 */
internal class RepositoryResultHandler(
    private val mode: Int,
    private val record: TransferRecord,
    private val target: ActionTarget,
    private val viewModel: FilesViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only mode 0 updates the record. Every other value, including negatives, removes it.
        // Updates post action codes 21 and 22, and removals post follow-up codes 6 and 7.
        when (mode) {
            0 -> viewModel.fileRepository.updateRecord(record).fold(
                onSuccess = { viewModel.postResult(target, FilesViewModelAction(viewModel, 21)) },
                onFailure = { viewModel.postResult(target, FilesViewModelAction(viewModel, 22)) },
            )
            else -> viewModel.fileRepository.removeRecord(record).fold(
                onSuccess = { viewModel.postResult(target, FilesViewModelFollowUp(viewModel, 6)) },
                onFailure = { viewModel.postResult(target, FilesViewModelFollowUp(viewModel, 7)) },
            )
        }
    }
}
