/*
 * Draws the single leading action for a file list row. When showBackButton is set, this is a back
 * arrow that calls onBack; otherwise it is an overflow button anchoring a dropdown menu. Menu
 * visibility lives in the caller-owned menuExpanded state, which SetFlagAction instances change on
 * click and on dismiss. The menu body hands the entry and its open, rename and delete callbacks to
 * FileListMenuContent.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import app.clipboard.FileListMenuContent
import com.pritabex.app.data.model.BrowseEntry

internal class RemoteFileListItemLambda(
    val showBackButton: Boolean,
    val onBack: () -> Unit,
    val menuExpanded: MutableState<Boolean>,
    val onOpen: (BrowseEntry) -> Unit,
    val entry: BrowseEntry,
    val onRename: (BrowseEntry) -> Unit,
    val onDelete: (BrowseEntry) -> Unit,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        if (showBackButton) {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
            }
        } else {
            // The Box is the menu's anchor, so the dropdown opens at the overflow button.
            Box(contentAlignment = Alignment.TopStart) {
                // remember has no keys, so this action stays tied to the first menuExpanded state
                // object; the caller should pass the same state on every recomposition.
                val onMenuClick = remember { SetFlagAction(menuExpanded, 0) }
                IconButton(onClick = onMenuClick as () -> Unit) {
                    Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
                }
                val onDismiss = remember { SetFlagAction(menuExpanded, 1) }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = onDismiss as () -> Unit,
                ) {
                    // The menuExpanded state is passed in as well as the callbacks, so the menu
                    // content can reach the same visibility flag.
                    FileListMenuContent(onOpen, entry, onRename, onDelete, menuExpanded, 1)
                }
            }
        }
    }
}
