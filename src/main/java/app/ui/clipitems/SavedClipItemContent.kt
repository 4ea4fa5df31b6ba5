/*
 * Builds one row of the saved clips list. The clip at the lazy list's index is looked up in
 * [clips] and drawn by SavedClipItem, and each row action forwards to the view model. The revealed
 * text is read from the current ui state inside the row, so a state change recomposes the row.
 * Copy and share both get their text from the view model's shareText and do nothing when it
 * returns null.
 */
package app.ui.clipitems

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import app.ui.savedclips.SavedClipItem
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import app.ui.savedclips.copyToClipboard
import app.ui.savedclips.presentShareSheet
import com.pritabex.app.data.db.SavedClip

/**
 * One saved clip's row of the saved clips list (`savedClipItems`), with its reveal, copy, edit,
 * share, protect and delete actions. Called as a lazy list's item content: scope, index, composer,
 * change flags.
 */
class SavedClipItemContent(
    private val clips: List<SavedClip>,
    private val viewModel: SavedClipsViewModel,
    private val context: Context,
    private val uiStateHolder: State<SavedClipsUiState>,
) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // p2 is the item index; an index outside clips throws.
        val clip = clips[(p2 as Number).toInt()]
        // Copy passes the clip's protected flag to the clipboard write. Share opens a share sheet
        // only when context is an Activity; otherwise the tap does nothing.
        val row: @Composable () -> Unit = {
            val uiState = uiStateHolder.value
            SavedClipItem(
                clip = clip,
                revealedText = uiState.revealed[clip.id],
                onClick = { viewModel.requestOpen(clip) },
                onToggleReveal = { viewModel.requestToggleReveal(clip) },
                onCopy = {
                    viewModel.shareText(clip)?.let { text ->
                        copyToClipboard(context, text, clip.isProtected)
                    }
                },
                onEdit = { viewModel.requestEdit(clip) },
                onShare = {
                    viewModel.shareText(clip)?.let { text ->
                        (context as? Activity)?.presentShareSheet(text)
                    }
                },
                onToggleProtection = { viewModel.requestToggleProtection(clip) },
                onDelete = { viewModel.requestDelete(clip) },
            )
        }
        // The row is invoked through its (Composer, Int) function type, with the caller's composer
        // from p3 and 0 as change flags; p1 and p4 go unused.
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(p3 as Composer, 0)
        return Unit
    }
}
