package app.ui.files

/**
 * A state update of the files screen applied when a request slot is released
 * ([FilesViewModel.updateItem]); kind 7 ends the refresh indicator.
 */
class ContentState(private val kind: Int) : (FilesViewModel) -> Unit {
    override fun invoke(viewModel: FilesViewModel) {
        when (kind) {
            else -> viewModel._refreshState.value = false
        }
    }
}
