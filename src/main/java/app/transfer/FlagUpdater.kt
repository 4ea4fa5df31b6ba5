/*
 * Applies one Boolean to a target whose type is chosen by kind: a share queue dispatcher, a
 * semantics receiver, or a copied clip editor state.
 */
package app.transfer

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import app.ui.savedclips.ClipEditorState

/** Applies [flag] to a target chosen by [kind]. */
class FlagUpdater(private val flag: Boolean, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? = when (kind) {
        0 -> {
            val dispatcher = target as ShareQueueDispatcher
            val pending = dispatcher.pendingSuccess
            // Merges by OR, so a queued true is never lowered by a later false before flushPending
            // takes it.
            dispatcher.pendingSuccess = if (pending != null) pending or flag else flag
            dispatcher.flushPending()
            Unit
        }
        1 -> {
            (target as SemanticsPropertyReceiver).selected = flag
            Unit
        }
        2 -> (target as ClipEditorState).copy(isSaving = flag)
        else -> (target as ClipEditorState).copy(isDeleting = flag)
    }
}
