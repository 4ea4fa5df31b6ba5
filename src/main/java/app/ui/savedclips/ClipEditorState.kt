package app.ui.savedclips

/**
 * Clip shown in the editor.
 */
data class ClipEditorState(
    val id: String?,
    val title: String,
    val body: String,
    val isProtected: Boolean,
    val isFavorite: Boolean,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
) {
    /**
     * Lists the five clip fields, including the full body.
     */
    override fun toString(): String =
        "ClipEditor(id=$id, title=$title, body=$body, isProtected=$isProtected, isFavorite=$isFavorite)"

    /** The body under the name `app.async.SuspendAction` (kind 15) reads it by. */
    val text: String get() = body

    /** The protected and favourite flags in the order `SavedClipStore.saveClip` takes them, as kind 15 passes them. */
    val pinned: Boolean get() = isProtected
    val sensitive: Boolean get() = isFavorite
}
