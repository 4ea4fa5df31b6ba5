package app.ui.savedclips

import com.pritabex.app.data.db.SavedClip

// The names SavedClipAction's codes call, over the view model's own members.

/** Sets the clip's favorite flag (the star and the gap before its title) and reloads the list. */
suspend fun SavedClipsViewModel.updateLabel(id: String, hasSeparator: Boolean) {
    repository.dao.setFavorite(hasSeparator, id)
    refresh()
}

/** Drops the clip's revealed body and its re-hide timer. */
fun SavedClipsViewModel.removeClip(id: String) = hideClip(id)

/** Shows or hides the clip's body: the menu's pin and unpin entries of [SavedClipItemActions]. */
fun SavedClipsViewModel.togglePinned(clip: SavedClip) = requestToggleReveal(clip)

/** Opens the clip's body in the detail dialog. */
fun SavedClipsViewModel.copyClip(clip: SavedClip) = copy(clip)
