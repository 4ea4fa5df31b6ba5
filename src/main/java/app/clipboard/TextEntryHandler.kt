package app.clipboard

import androidx.compose.runtime.MutableIntState
import app.ui.savedclips.SavedClipsViewModel

class TextEntryHandler(private val store: SavedClipsViewModel, private val stage: MutableIntState, private val kind: Int) : (String) -> Unit {
    /**
     * Every kind takes the same path: open the editor with the text, then set stage to 2.
     */
    override fun invoke(text: String) {
        when (kind) {
            0 -> {
                store.openEditor(text)
                stage.intValue = 2
                Unit
            }
            else -> {
                store.openEditor(text)
                stage.intValue = 2
                Unit
            }
        }
    }
}
