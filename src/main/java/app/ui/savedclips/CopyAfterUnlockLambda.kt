package app.ui.savedclips

import app.async.BackgroundTaskLambda
import com.pritabex.app.data.db.SavedClip

/** The copy of a protected clip held back for the unlock: once unlocked it runs the copy again (BackgroundTaskLambda case 29). */
internal class CopyAfterUnlockLambda(
    private val viewModel: SavedClipsViewModel,
    private val clip: SavedClip,
    private val onCopy: (String, Boolean) -> Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        BackgroundTaskLambda(29, viewModel, clip, onCopy).invokeSuspend(null)
    }
}
