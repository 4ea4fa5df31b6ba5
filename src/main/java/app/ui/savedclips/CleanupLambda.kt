/*
 * Wraps the view model's dismissEditor call as a no-argument suspend function.
 */
package app.ui.savedclips

class CleanupLambda(
    private val owner: SavedClipsViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        owner.dismissEditor()
    }
}
