/*
 * Fills a dropdown with Rename and Save as items; each click first sets the shared expanded state
 * to false, closing the menu, and then runs the matching callback.
 */
package app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
internal fun ColumnScope.DropdownMenuContent(
    onRename: () -> Unit,
    onSaveAs: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The menu is closed before onRename runs, so it is already closed if the callback opens
    // another surface or throws; the icon has no content description, leaving the label to speak
    // for it.
    DropdownMenuItem(text = { Text("Rename", style = MaterialTheme.typography.bodyMedium) }, onClick = { expanded.value = false; onRename() }, leadingIcon = { Icon(Icons.Rounded.Edit, null, Modifier.size(16.dp)) })
    // The test tag lets UI tests find this item.
    DropdownMenuItem(text = { Text(stringResource(R.string.save_as), style = MaterialTheme.typography.bodyMedium) }, onClick = { expanded.value = false; onSaveAs() }, leadingIcon = { Icon(Icons.Rounded.SaveAlt, null, Modifier.size(16.dp)) }, modifier = Modifier.testTag("files_incoming_save_as"))
}
