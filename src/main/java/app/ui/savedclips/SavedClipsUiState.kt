package app.ui.savedclips

import com.pritabex.app.data.db.SavedClip

/** Immutable UI state for the Saved Clips tab. */
data class SavedClipsUiState(
    val clips: List<SavedClip> = emptyList(),
    /** clipId -> text, present only while revealed. */
    val revealed: Map<String, String> = emptyMap(),
    val editor: ClipEditorState? = null,
    val confirmDelete: SavedClip? = null,
    val message: String? = null,
    /** True while an authentication prompt is pending. */
    val authPending: Boolean = false,
    /** Clip open in the detail dialog. */
    val detailClip: SavedClip? = null,
    /** Text shown in the detail dialog while open. */
    val detailBody: String? = null,
)
