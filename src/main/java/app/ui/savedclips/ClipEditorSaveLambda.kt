/*
 * Three SavedClipsViewModel extensions each launch a coroutine that reads a clip's body from the
 * repository and branch on the result. On success, open fills the editor state, copy sets the
 * detail clip and body, and reveal adds the body to the revealed map. If the body is unavailable,
 * they pass setPendingAction a lambda that repeats the same call; on failure, they store the
 * message in the state.
 */
package app.ui.savedclips

import app.auth.ClipBodyFailure
import app.auth.ClipBodySuccess
import app.auth.ClipBodyUnavailable
import com.pritabex.app.data.db.SavedClip
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Open a clip in the editor with its body. */
fun SavedClipsViewModel.open(clip: SavedClip) {
    viewModelScope.launch {
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess<*> -> mutableUiState.value = mutableUiState.value.copy(editor = ClipEditorState(clip.id, clip.title, (b.value as String), clip.isProtected, clip.isFavorite))
            is ClipBodyUnavailable -> setPendingAction { open(clip) }
            is ClipBodyFailure -> mutableUiState.value = mutableUiState.value.copy(message = b.message)
        }
    }
}

/** Read a clip body into the opened-clip state; protected clips are also revealed. */
fun SavedClipsViewModel.copy(clip: SavedClip) {
    viewModelScope.launch {
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess<*> -> {
                // A protected clip's body is also added to revealed under its id; the detail
                // fields are set for every clip.
                mutableUiState.value = mutableUiState.value.copy(revealed = if (clip.isProtected) mutableUiState.value.revealed + (clip.id to (b.value as String)) else mutableUiState.value.revealed, detailClip = clip, detailBody = (b.value as String))
                if (clip.isProtected) scheduleRelock(clip.id)
            }
            is ClipBodyUnavailable -> setPendingAction { copy(clip) }
            is ClipBodyFailure -> mutableUiState.value = mutableUiState.value.copy(message = b.message)
        }
    }
}

/** Reveal a clip body. */
fun SavedClipsViewModel.reveal(clip: SavedClip) {
    viewModelScope.launch {
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess<*> -> {
                mutableUiState.value = mutableUiState.value.copy(revealed = mutableUiState.value.revealed + (clip.id to (b.value as String)))
                // Every successful reveal schedules a relock, whereas copy does this only for
                // protected clips.
                scheduleRelock(clip.id)
            }
            is ClipBodyUnavailable -> setPendingAction { reveal(clip) }
            is ClipBodyFailure -> mutableUiState.value = mutableUiState.value.copy(message = b.message)
        }
    }
}
