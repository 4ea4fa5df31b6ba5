package app.ui.savedclips

import app.auth.ClipBodyFailure
import app.auth.ClipBodySuccess
import app.auth.ClipBodyUnavailable
import com.pritabex.app.data.db.SavedClip
import kotlinx.coroutines.launch

/** Open a clip in the editor with its body. */
fun SavedClipsViewModel.open(clip: SavedClip) {
    scope.launch {
        // When the body is unavailable, this same call on the same clip is handed to
        // setPendingAction as a retry.
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess -> _ui.value = _ui.value.copy(editor = ClipEditorState(clip.id, clip.title, b.body, clip.isProtected, clip.isFavorite))
            is ClipBodyUnavailable -> setPendingAction { open(clip) }
            is ClipBodyFailure -> _ui.value = _ui.value.copy(message = b.message)
        }
    }
}

/** Read a clip body into the opened-clip state; protected clips are also revealed. */
fun SavedClipsViewModel.copy(clip: SavedClip) {
    scope.launch {
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess -> {
                // Only protected clips are added to revealed; unprotected ones leave revealed as
                // it was.
                _ui.value = _ui.value.copy(revealed = if (clip.isProtected) _ui.value.revealed + (clip.id to b.body) else _ui.value.revealed, openedClip = clip, openedBody = b.body)
                // The job is restarted per clip id, and only for protected clips.
                if (clip.isProtected) restartJob(clip.id)
            }
            is ClipBodyUnavailable -> setPendingAction { copy(clip) }
            is ClipBodyFailure -> _ui.value = _ui.value.copy(message = b.message)
        }
    }
}

/** Reveal a clip body. */
fun SavedClipsViewModel.reveal(clip: SavedClip) {
    scope.launch {
        when (val b = repository.readClipBody(clip)) {
            is ClipBodySuccess -> {
                _ui.value = _ui.value.copy(revealed = _ui.value.revealed + (clip.id to b.body))
                // Unlike copy, reveal stores the body and restarts the job even for unprotected
                // clips.
                restartJob(clip.id)
            }
            is ClipBodyUnavailable -> setPendingAction { reveal(clip) }
            is ClipBodyFailure -> _ui.value = _ui.value.copy(message = b.message)
        }
    }
}
