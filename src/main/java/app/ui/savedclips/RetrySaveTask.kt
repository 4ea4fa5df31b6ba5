package app.ui.savedclips

import app.async.SuspendAction
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Saving the open editor found the protection key locked (`app.async.SuspendAction` kind 15): the
 * save is held back until the user has authenticated, then runs again.
 */
class RetrySaveTask(
    private val viewModel: SavedClipsViewModel,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val editor = viewModel.uiState.value.editor ?: return
        viewModel.setPendingAction { SuspendAction(15, viewModel, editor).run(null) }
    }
}
