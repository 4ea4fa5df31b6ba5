/*
 * Adds the files section to a lazy list: a header item keyed files_header, an empty-state item
 * only when items is empty, then one row per InboxItem drawn by FileListItemContent with the row
 * action callbacks.
 */
package app.ui.files

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import app.transfer.ListCallback
import app.transfer.ListItemGetter

internal fun files(scope: LazyListScope, items: List<InboxItem>, headerContent: @Composable () -> Unit, onOpen: (InboxItem) -> Unit, onSelect: (InboxItem) -> Unit, onDecline: (InboxItem) -> Unit, onSave: (InboxItem) -> Unit, onRemove: (InboxItem) -> Unit, onShare: (InboxItem) -> Unit) {
    scope.item(key = "files_header") {
        headerContent()
    }
    if (items.isEmpty()) {
        scope.item(key = "empty_inbox", content = FilesScreenElements.lambdaCompose39)
    }
    val callback =
        RemoteFilesController(2)
    scope.items(items.size, ListCallback(5, callback, items), ListItemGetter(items, 6), FileListItemContent(items, onOpen, onSelect, onDecline, onSave, onRemove, onShare))
}
