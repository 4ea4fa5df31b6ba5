package transfers

import app.ui.files.FilesViewModel
import com.pritabex.app.data.model.ShareLinkSummary

/** Publishes what a files refresh loaded (androidx.room.f_2); [kind] 5 sets the secure-share drafts and the recent share links. */
class FilesResultApplier(
    private val viewModel: FilesViewModel,
    private val files: List<Any?>,
    private val recent: List<ShareLinkSummary>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() = when (kind) {
        5 -> {
            viewModel._pendingImports.value = files.filterNotNull()
            viewModel.shareLinkSummaries.value = recent
        }
        else -> throw IllegalStateException("FilesResultApplier has no kind $kind")
    }
}
