package app.clipboard

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.model.BrowseEntry

/**
 * The overflow menu items of a file row: open, rename and delete [entry]. Each closes the menu
 * ([expanded]) before its action; [kind] 1 is a remote file row's menu.
 */
@Composable
fun FileListMenuContent(
    onOpen: (BrowseEntry) -> Unit,
    entry: BrowseEntry,
    onRename: (BrowseEntry) -> Unit,
    onDelete: (BrowseEntry) -> Unit,
    expanded: MutableState<Boolean>,
    kind: Int,
) {
    DropdownMenuItem(text = { Text(stringResource(R.string.remote_menu_open)) }, onClick = { expanded.value = false; onOpen(entry) })
    DropdownMenuItem(text = { Text(stringResource(R.string.remote_menu_rename)) }, onClick = { expanded.value = false; onRename(entry) })
    DropdownMenuItem(text = { Text(stringResource(R.string.remote_menu_delete)) }, onClick = { expanded.value = false; onDelete(entry) })
}
