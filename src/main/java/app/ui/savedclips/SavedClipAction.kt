/*
 * Maps an integer action code to a SavedClipsViewModel operation on one clip, packaged as a
 * no-argument function object. Codes 0, 1, 3 and 4 launch suspend calls in viewModelScope, code 2
 * calls removeClip directly, and any other code only stores the clip as confirmDelete in the UI
 * state.
 */
package app.ui.savedclips

import androidx.lifecycle.viewModelScope

import com.pritabex.app.data.db.SavedClip

import kotlinx.coroutines.launch

class SavedClipAction(
    val viewModel: SavedClipsViewModel,
    val clip: SavedClip,
    val action: Int,
) : () -> Unit {
    override fun invoke() {
        // Codes 0 and 1 differ only in hasSeparator; a value outside 0–4, such as 5 or -1, reaches
        // else.
        when (action) {
            0 -> {
                viewModel.viewModelScope.launch {
                    viewModel.updateLabel(clip.id, hasSeparator = true)
                }
            }
            1 -> {
                viewModel.viewModelScope.launch {
                    viewModel.updateLabel(clip.id, hasSeparator = false)
                }
            }
            2 -> {
                // Not wrapped in launch, so removeClip runs synchronously on the calling thread.
                viewModel.removeClip(clip.id)
            }
            3 -> {
                viewModel.viewModelScope.launch {
                    viewModel.togglePinned(clip)
                }
            }
            4 -> {
                viewModel.viewModelScope.launch {
                    viewModel.copyClip(clip)
                }
            }
            else -> viewModel.mutableUiState.value =
                viewModel.mutableUiState.value.copy(confirmDelete = clip)
        }
    }
}
