/*
 * Handles a review entry, with the path chosen by variant. Variant 0 launches an identity repair
 * request, but only while the entry is still the current review. Any other variant makes the entry
 * the current review.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope
import app.async.BackgroundTaskLambda
import com.pritabex.app.data.repository.FileEntry
import kotlinx.coroutines.launch

class ReviewActionCallback(
    private val viewModel: FilesViewModel,
    private val review: FileEntry,
    private val variant: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0 -> {
                // If reviewState now holds a different entry, this callback does nothing.
                if (viewModel.reviewState.value == review) {
                    // A null request means nothing is launched.
                    viewModel.getOrCreateRequest(
                        review.id,
                        "identityRepair",
                        FilesActionLambda(viewModel, 6),
                    )?.let { request ->
                        viewModel.viewModelScope.launch(
                            block = BackgroundTaskLambda(viewModel, request, review, 21),
                        )
                    }
                }
            }

            else -> {
                // The pending dismissal is cancelled before the new entry is set.
                viewModel.reviewDismissal.cancel(null)
                viewModel.reviewState.value = review
            }
        }
    }
}
