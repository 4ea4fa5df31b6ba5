/*
 * Draws one entry of a remote folder listing as a Material list row. The class only holds the
 * entry, the callbacks and the path of the download under way, and keeps no state of its own. The
 * caller builds it with those values and then calls it inside composition, so the
 * cancel-or-download choice follows whatever activePath it was built with.
 */
package app.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.ui.remotefiles.BrowseEntryNameText
import app.ui.remotefiles.FileRowLambda
import com.pritabex.app.R
import com.pritabex.app.data.model.BrowseEntry

/**
 * One row of a remote folder, as DeviceListBuilder's items call it: a tap on a folder's row runs
 * onEntryClick (ActionCallback kind 5 opens it), on a file's row onDownload; a file also gets download (cancel while it is the active path), open and share.
 */
class FileListItemContent(
    private val entry: BrowseEntry,
    private val onEntryClick: (BrowseEntry) -> Unit,
    private val activePath: String?,
    private val onDownload: (BrowseEntry) -> Unit,
    private val onOpen: (BrowseEntry) -> Unit,
    private val onCancel: () -> Unit,
    private val onShare: (BrowseEntry) -> Unit,
) {
    /**
     * As a composable operator, an instance is called like a function, `content()`, from inside a
     * composable.
     */
    @Composable
    operator fun invoke() {
        ListItem(
            headlineContent = { BrowseEntryNameText(entry) },
            modifier = Modifier.fillMaxWidth().clickable { if (entry.isDirectory) onEntryClick(entry) else onDownload(entry) },
            leadingContent = {
                if (entry.isDirectory) Icon(Icons.Default.Folder, contentDescription = null) else FileRowLambda(entry, 1)()
            },
            trailingContent = if (entry.isDirectory) {
                // Folders pass null, so ListItem leaves the trailing slot empty and they get no
                // buttons.
                null
            } else {
                {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The swap is exact string equality between this entry's path and
                        // activePath, checked at each composition.
                        if (entry.path == activePath) {
                            // onCancel gets no entry: it stops the download under way, whichever
                            // row it was started from.
                            IconButton(onClick = onCancel) {
                                // Of the row's icons, only this one has a content description, the
                                // cancel-download text.
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.remote_cancel_download))
                            }
                        } else {
                            // The same callback a tap on the file's row runs.
                            IconButton(onClick = { onDownload(entry) }) {
                                Icon(Icons.Default.Download, contentDescription = null)
                            }
                        }
                        // Open and share are shown both while the file is downloading and when it
                        // is not.
                        IconButton(onClick = { onOpen(entry) }) {
                            Icon(Icons.Default.Visibility, contentDescription = null)
                        }
                        IconButton(onClick = { onShare(entry) }) {
                            Icon(Icons.Default.Share, contentDescription = null)
                        }
                    }
                }
            },
        )
    }
}
