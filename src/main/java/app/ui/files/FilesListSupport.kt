package app.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedFile

// The names FilesListContent's received-file list calls.

/** A received file, as the received-file list takes it. */
typealias InboxItem = CachedFile

/** The key selectors of MultiSelector; its index 2 keys a received file by its id. */
internal typealias RemoteFilesController = MultiSelector

/** The shared composable lambdas of the Files tab that FilesListContent reads. */
internal object FilesScreenElements {
    /** The received-file list's item when it is empty: the no-files title and its hint. */
    val lambdaCompose39: @Composable LazyItemScope.() -> Unit = {
        ListItem(headlineContent = { Text(stringResource(R.string.files_empty_title)) }, supportingContent = { Text(stringResource(R.string.files_empty)) })
    }
}

/**
 * The item content of the received-file list: the row of the file at the lazy list's index
 * ([FileListItemContent] over [items]), with its swipe delete, tap, select, long press, share and
 * details callbacks in that order.
 */
internal fun FileListItemContent(
    items: List<CachedFile>,
    onDelete: (CachedFile) -> Unit,
    onOpen: (CachedFile) -> Unit,
    onSelect: (CachedFile) -> Unit,
    onLongPress: (CachedFile) -> Unit,
    onShare: (CachedFile) -> Unit,
    onInfo: (CachedFile) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    FileListItemContent(items, index, onDelete, onOpen, onSelect, onLongPress, onShare, onInfo)
}
