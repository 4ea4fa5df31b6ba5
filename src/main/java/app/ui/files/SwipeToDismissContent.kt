/*
 * Adapts callbacks that take a file into the no-argument actions of an inbox row by binding each
 * one to that row's file.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pritabex.app.data.db.CachedFile

/** Content of an inbox row inside its swipe-to-dismiss box; every action is bound to [file]. */
@Composable
internal fun RowScope.Content(
    file: CachedFile,
    onArchive: ((CachedFile) -> Unit)?,
    onShare: (CachedFile) -> Unit,
    onOpen: (CachedFile) -> Unit,
    onRename: (CachedFile) -> Unit,
    onDelete: (CachedFile) -> Unit,
) {
    // A null onArchive is passed on as null instead of being wrapped; the other four callbacks are
    // always wrapped in closures.
    InboxFileItem(
        file = file,
        onArchive = onArchive?.let {
            {
                onArchive(file)
            }
        },
        onShare = {
            onShare(file)
        },
        onOpen = {
            onOpen(file)
        },
        onRename = {
            onRename(file)
        },
        onDelete = {
            onDelete(file)
        },
    )
}
