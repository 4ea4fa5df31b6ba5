package app.ui.savedclips

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.ClipBodyFailure
import app.auth.ClipBodyResult
import com.pritabex.app.R
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.repository.SavedClipStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * State and actions for the saved clips tab.
 */
@HiltViewModel
class SavedClipsViewModel @Inject constructor(
    internal val repository: SavedClipStore,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /** Work held back until the user has authenticated. */
    private var pendingAction: (suspend () -> Unit)? = null

    internal val mutableUiState = MutableStateFlow(
        SavedClipsUiState(emptyList(), emptyMap(), null, null, null, false, null, null)
    )
    val uiState: MutableStateFlow<SavedClipsUiState> = mutableUiState

    /** Running re-hide timers, keyed by clip id. */
    private val activeJobs: MutableMap<String, Job> = LinkedHashMap()

    /** Holds [action] in [pendingAction] and asks the UI for authentication. */
    internal fun setPendingAction(action: suspend () -> Unit) {
        pendingAction = action
        // Only one action is held at a time. A later request replaces an earlier one that has not
        // run yet.
        mutableUiState.value = mutableUiState.value.copy(authPending = true)
    }

    /** Restarts the timer that hides a revealed clip again. */
    internal fun scheduleRelock(clipId: String) {
        // Cancel any earlier timer for this clip first. Otherwise an older timer could hide the
        // body before the new minute is up, and only one timer per clip stays in activeJobs.
        activeJobs.remove(clipId)?.cancel()
        activeJobs[clipId] = viewModelScope.launch {
            // A revealed body stays in revealed for 60 seconds (60_000 ms) after its last
            // reveal. Then hideClip drops it again.
            delay(60_000L)
            hideClip(clipId)
        }
    }

    /** Dismisses the delete confirmation without deleting. */
    fun cancelDelete() {
        mutableUiState.value = mutableUiState.value.copy(confirmDelete = null)
    }

    /**
     * Copies a clip's resolved (plaintext) body to the system clipboard.
     *
     * A protected clip whose body is not decrypted yet is only copied
     * after the user has authenticated.
     *
     * @param clip The clip whose body should be copied.
     * @param writeToClipboard Called with the body once it is readable.
     */
    fun copyToClipboard(clip: SavedClip, writeToClipboard: suspend (String) -> Unit) {
        viewModelScope.launch {
            if (!clip.isProtected) {
                writeToClipboard(clip.plainBody.orEmpty())
                return@launch
            }
            // Reuse plaintext that is already revealed, so copying again while the relock timer
            // runs needs no new authentication.
            val body = uiState.value.revealed[clip.id]
            if (body != null) {
                writeToClipboard(body)
            } else {
                setPendingAction {
                    // If decrypt returns null, nothing is revealed and nothing is copied.
                    repository.decrypt(clip)?.let { plain ->
                        mutableUiState.value = mutableUiState.value.copy(
                            revealed = mutableUiState.value.revealed + (clip.id to plain)
                        )
                        // Copying also reveals the body, so it starts the same one-minute relock
                        // as any reveal.
                        scheduleRelock(clip.id)
                        writeToClipboard(plain)
                    }
                }
            }
        }
    }

    /** Hides a revealed clip's plaintext again and stops its timer. */
    fun hideClip(clipId: String) {
        // When the timer itself calls this, cancelling its own job does not stop the state update
        // below, because no suspension point follows.
        activeJobs.remove(clipId)?.cancel()
        mutableUiState.value = mutableUiState.value.copy(
            revealed = mutableUiState.value.revealed - clipId
        )
    }

    /** Confirms and performs the pending deletion. */
    fun confirmDelete() {
        viewModelScope.launch {
            // With no deletion awaiting confirmation, the call does nothing.
            val clip = mutableUiState.value.confirmDelete ?: return@launch
            // Drop any revealed plaintext and its timer before the clip itself is removed.
            hideClip(clip.id)
            repository.removeClip(clip)
            mutableUiState.value = mutableUiState.value.copy(confirmDelete = null)
            refresh()
        }
    }

    /** Opens the editor for a new clip, pre-filled with [initialText]. */
    fun createClip(initialText: String?) {
        mutableUiState.value = mutableUiState.value.copy(
            editor = ClipEditorState(
                id = null,
                title = "",
                body = initialText ?: "",
                isProtected = false,
                isFavorite = false,
            )
        )
    }

    /** The editor for a new clip under the name TextEntryHandler and CaseFunction0 case 23 use. */
    fun openEditor(initialText: String?) = createClip(initialText)

    /** Saves the editor draft after checking its required fields. */
    fun saveDraft() {
        val editor = mutableUiState.value.editor ?: return
        // The checks run in order, so a protected clip with a blank title reports that even if its
        // body is empty. A whitespace-only title fails, but only an empty body fails, so a
        // whitespace-only body is saved.
        when {
            editor.isProtected && editor.title.isBlank() -> {
                mutableUiState.value = mutableUiState.value.copy(
                    message = appContext.getString(
                        R.string.saved_protected_title_required
                    )
                )
                return
            }
            editor.body.isEmpty() -> {
                mutableUiState.value = mutableUiState.value.copy(
                    message = appContext.getString(
                        R.string.saved_content_required
                    )
                )
                return
            }
            else -> Unit
        }
        viewModelScope.launch {
            val result = repository.saveClip(
                id = editor.id,
                title = editor.title,
                content = editor.body,
                isProtected = editor.isProtected,
                isFavorite = editor.isFavorite,
            )
            // The editor closes only after saveClip returns.
            mutableUiState.value = mutableUiState.value.copy(editor = null)
            showSaveResult(result)
        }
    }

    private fun showSaveResult(result: ClipBodyResult) {
        if (result is ClipBodyFailure) mutableUiState.value = mutableUiState.value.copy(message = result.message)
        refresh()
    }

    /** Reloads the clip list from the store. */
    fun refresh() {
        viewModelScope.launch { SettingsActionsLambda(this@SavedClipsViewModel)(this) }
    }

    /** Drops revealed bodies, the open detail and any held action when the tab is left. */
    fun clearEphemeral() {
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        pendingAction = null
        mutableUiState.value = mutableUiState.value.copy(
            revealed = emptyMap(), detailClip = null, detailBody = null, authPending = false,
        )
    }

    /** Runs the action held back for authentication. */
    fun onAuthSuccess() {
        val action = pendingAction
        clearAuthPending()
        if (action != null) viewModelScope.launch { action() }
    }

    fun clearAuthPending() {
        pendingAction = null
        mutableUiState.value = mutableUiState.value.copy(authPending = false)
    }

    fun clearMessage() {
        mutableUiState.value = mutableUiState.value.copy(message = null)
    }

    fun startCreate() = createClip(null)

    /** Runs [action] at once, or after authentication when [clip] is protected and not revealed. */
    private fun unlocked(clip: SavedClip, action: () -> Unit) {
        if (clip.isProtected && clip.id !in uiState.value.revealed) setPendingAction { action() } else action()
    }

    /** Opens the clip in the detail dialog. */
    fun requestOpen(clip: SavedClip) = unlocked(clip) { copy(clip) }

    fun requestToggleReveal(clip: SavedClip) {
        if (clip.id in uiState.value.revealed) hideClip(clip.id) else unlocked(clip) { reveal(clip) }
    }

    fun requestEdit(clip: SavedClip) = unlocked(clip) { open(clip) }

    /** Stores the clip again with protection switched; unprotecting needs authentication. */
    fun requestToggleProtection(clip: SavedClip) = unlocked(clip) {
        viewModelScope.launch {
            val body = repository.decrypt(clip) ?: return@launch
            hideClip(clip.id)
            showSaveResult(repository.saveClip(clip.id, clip.title, body, !clip.isProtected, clip.isFavorite))
        }
    }

    fun requestDelete(clip: SavedClip) {
        mutableUiState.value = mutableUiState.value.copy(confirmDelete = clip)
    }

    /** The text to copy or share; a protected clip must be revealed first. */
    fun shareText(clip: SavedClip): String? {
        if (!clip.isProtected) return clip.plainBody.orEmpty()
        return uiState.value.revealed[clip.id] ?: null.also {
            mutableUiState.value = mutableUiState.value.copy(
                message = appContext.getString(R.string.saved_reveal_protected_before_copy)
            )
        }
    }

    fun updateEditor(update: (ClipEditorState) -> ClipEditorState) {
        val editor = mutableUiState.value.editor ?: return
        mutableUiState.value = mutableUiState.value.copy(editor = update(editor))
    }

    fun saveEditor() = saveDraft()

    fun dismissEditor() {
        mutableUiState.value = mutableUiState.value.copy(editor = null)
    }

    fun closeDetail() {
        mutableUiState.value = mutableUiState.value.copy(detailClip = null, detailBody = null)
    }

    /** The application context and the re-hide timers under the names `app.async.SuspendAction` (kinds 15 and 16) uses. */
    val context: Context get() = appContext
    val revealJobs: MutableMap<String, Job> get() = activeJobs

    /** The action held back for authentication, under the name `app.async.BackgroundTaskLambda` (case 27) runs it by. */
    internal var pendingUnlockAction: (suspend () -> Unit)?
        get() = pendingAction
        set(value) { pendingAction = value }

    /** The clip store under the name `app.async.SuspendAction` (kind 15) saves through. */
    val clipRepository: SavedClipStore get() = repository

    companion object {
        /** Starts [task] in [viewModel]'s scope (`app.async.SuspendAction` kind 15 starts [RetrySaveTask] so). */
        fun launchTask(viewModel: SavedClipsViewModel, task: suspend (CoroutineScope) -> Unit): Job =
            viewModel.viewModelScope.launch(block = task)
    }
}
