package app.ui.files

import androidx.compose.runtime.Composable

/** The contact-files setup action under the name [FilesScreenContent] calls: [ScreenRecompose]. */
object ContactClipboardSubmitContinuation {
    @JvmStatic
    @Composable
    fun showSubmit(isTransferActive: Boolean, onClick: () -> Unit, selectionMode: Boolean) =
        ScreenRecompose(isTransferActive, onClick, selectionMode)
}
