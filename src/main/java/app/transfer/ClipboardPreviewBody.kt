package app.transfer

import android.content.Context
import app.ui.savedclips.copyToClipboard

/**
 * Writes a text to the system clipboard. DeferredAction hands one (kind 6) to
 * SavedClipsViewModel.copyToClipboard, which calls it with the clip's readable body.
 */
class ClipboardPreviewBody(
    private val context: Context,
    private val kind: Int,
) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        copyToClipboard(context, text, false)
    }
}
