/*
 * Finds the selected outbox item by passing the UI state, the current session, the selected id,
 * the outbox list and a key selector to util.Base64Encoder.selectedItem. It then tries to open
 * that item's source URI and shows the files_msg_source message when this fails. Both branches key
 * on fileRecordId and differ only in how a missing URI is handled.
 */
package app.ui.files

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritabex.app.R
import com.pritabex.app.data.db.OutboxItem

/**
 * Opens the source file of the selected outbox item. Mode 0 also reports a missing source;
 * other modes only report a source that cannot be opened.
 */
internal class SourceUriCheck(private val viewModel: FilesViewModel, private val context: Context, private val state: MutableState<*>, private val mode: Int) : () -> Unit {
    override fun invoke() {
        if (mode == 0) {
            val item = util.Base64Encoder.selectedItem(
                state.value as ContactClipboardFailure,
                viewModel.session.current(),
                (viewModel.selection.selectedId.value as Number).toLong(),
                viewModel.outboxItems.value as List<*>,
                MultiSelector(1),
            ) as OutboxItem?
            val uri = item?.sourceUri
            // In mode 0, a missing item or a null source URI shows the message without trying
            // openFile.
            if (uri == null || !openFile(context, uri)) viewModel.showMessage(context.getString(R.string.files_msg_source))
        } else {
            val item = util.Base64Encoder.selectedItem(
                state.value as ContactClipboardFailure,
                viewModel.session.current(),
                (viewModel.selection.selectedId.value as Number).toLong(),
                viewModel.outboxItems.value as List<*>,
                MultiSelector(6),
            ) as OutboxItem?
            val uri = item?.sourceUri
            // Other modes stay silent on a null URI and report only a false result from openFile.
            if (uri != null && !openFile(context, uri)) viewModel.showMessage(context.getString(R.string.files_msg_source))
        }
    }
}
