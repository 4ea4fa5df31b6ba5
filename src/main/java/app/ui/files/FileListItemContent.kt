/*
 * Builds Compose row content for two lazy lists: locally cached files and remote browse entries.
 * Each function takes the whole list plus an index, reads its own item, and hands every user
 * action back through the caller's callbacks, so neither one changes data itself. A cached-file
 * row supports a right-to-left swipe that requests a delete without dismissing the row. A browse
 * row is either a plain folder row or a file row with an action menu, and that menu shows Clear
 * selection only when the entry's path equals the selected path.
 */
package app.ui.files

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.BrowseEntry

import app.ui.remotefiles.BrowseEntryNameText

/**
 * The opt-in covers the Material 3 swipe-to-dismiss APIs used below that are marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.FileListItemContent(
    items: List<CachedFile>,
    index: Int,
    onDelete: (CachedFile) -> Unit,
    onOpen: (CachedFile) -> Unit,
    onSelect: (CachedFile) -> Unit,
    onLongPress: (CachedFile) -> Unit,
    onShare: (CachedFile) -> Unit,
    onInfo: (CachedFile) -> Unit,
) {
    // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
    val item = items[index]
    // confirmValueChange always returns false, so the box never settles as dismissed. A
    // right-to-left swipe calls onDelete and the row springs back, which leaves the actual removal
    // to whoever updates items.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value: SwipeToDismissBoxValue ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onDelete(item)
            }
            false
        },
    )
    // Only the end-to-start direction is enabled (see enableDismissFromStartToEnd below), so the
    // background holds a single delete icon.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val active = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart
            val containerColor by animateColorAsState(
                targetValue = if (active) {
                    // The error container colour is the target only while the drag runs
                    // end-to-start; animateColorAsState fades between it and surfaceVariant, and
                    // the icon tint below follows the same rule.
                    MaterialTheme.colorScheme.errorContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                label = "fileDismissContainer",
            )
            val iconColor by animateColorAsState(
                targetValue = if (active) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                label = "fileDismissIcon",
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(containerColor)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The Box aligns the icon to the center end, which is the side the swipe uncovers.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete",
                    tint = iconColor,
                )
            }
        },
        enableDismissFromStartToEnd = false,
    ) {
        // Tap calls onOpen and long press calls onLongPress, both with the same captured item. The
        // supporting text shows formatBytes of the size, plus the first 16 characters of
        // merkleRoot when that value is non-null.
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onOpen(item) },
                    onLongClick = { onLongPress(item) },
                ),
            headlineContent = {
                Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                val merkle = item.merkleRoot
                if (merkle != null) Text("${formatBytes(item.sizeBytes)} merkleRoot=${merkle.take(16)}")
                else Text(formatBytes(item.sizeBytes))
            },
            leadingContent = {
                Icon(Icons.Default.InsertDriveFile, contentDescription = null)
            },
            trailingContent = {
                Row {
                    // onSelect gets its own button, separate from the row tap. Its label reads
                    // Download when localUri is null and Open otherwise.
                    TextButton(onClick = { onSelect(item) }) {
                        Text(if (item.localUri == null) "Download" else "Open")
                    }
                    // Share and Details forward the same item to onShare and onInfo.
                    IconButton(onClick = { onShare(item) }) {
                        Icon(Icons.Default.Share, contentDescription = "Share")
                    }
                    IconButton(onClick = { onInfo(item) }) {
                        Icon(Icons.Default.Info, contentDescription = "Details")
                    }
                }
            },
        )
    }
}


/**
 * selected is the path of the currently selected entry, or null when nothing is selected. It only
 * affects the menu on file rows.
 */
@Composable
internal fun LazyItemScope.BrowseEntryContent(
    items: List<BrowseEntry>,
    index: Int,
    onOpen: (BrowseEntry) -> Unit,
    selected: String?,
    onLongPress: (BrowseEntry) -> Unit,
    onSelect: (BrowseEntry) -> Unit,
    onClearSelection: () -> Unit,
    onDelete: (BrowseEntry) -> Unit,
) {
    // Same index precondition as FileListItemContent.
    val entry = items[index]
    // Directory rows only navigate: tap calls onOpen, long press does nothing, and they offer no
    // menu, selection or delete.
    if (entry.isDirectory) {
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onOpen(entry) },
                    onLongClick = {},
                ),
            headlineContent = { BrowseEntryNameText(entry) },
            leadingContent = { Icon(Icons.Default.Folder, contentDescription = null) },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        )
    } else {
        // Shadows the parameter with a Boolean that is true only when the selected path equals
        // this entry's path.
        val selected = selected == entry.path
        // The menu's open state is remembered per item, so it resets if the item leaves
        // composition.
        var menuOpen by remember { mutableStateOf(false) }
        // Here a tap selects rather than opens, and long press calls the same onLongPress as the
        // Details menu item. Pending entries show a sync icon in place of the file icon.
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onSelect(entry) },
                    onLongClick = { onLongPress(entry) },
                ),
            headlineContent = { BrowseEntryNameText(entry) },
            supportingContent = { Text(entry.path) },
            leadingContent = {
                Icon(
                    if (entry.pending) Icons.Default.Sync
                    else Icons.Default.InsertDriveFile,
                    contentDescription = null,
                )
            },
            trailingContent = {
                Box {
                    TextButton(onClick = { menuOpen = true }) { Text("Actions") }
                    // Every item closes the menu before running its callback, and a dismiss
                    // request from outside the menu also closes it.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Select or download") },
                            onClick = { menuOpen = false; onSelect(entry) },
                        )
                        DropdownMenuItem(
                            text = { Text("Details") },
                            onClick = { menuOpen = false; onLongPress(entry) },
                        )
                        // Offered only on the row whose entry is currently selected.
                        if (selected) {
                            DropdownMenuItem(
                                text = { Text("Clear selection") },
                                onClick = { menuOpen = false; onClearSelection() },
                            )
                        }
                        // In this list delete is a menu action, not a swipe, and it calls onDelete
                        // directly.
                        DropdownMenuItem(
                            text = { Text("Delete") },
                            onClick = { menuOpen = false; onDelete(entry) },
                        )
                    }
                }
            },
        )
    }
    // Drawn after either branch, so every browse row, folder or file, is followed by a divider.
    HorizontalDivider()
}
