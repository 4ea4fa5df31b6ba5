package app.ui.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.contacts.SharedFolder
import app.ui.remotefiles.RemoteFilesUi
import com.pritabex.app.data.model.RemoteDeviceInfo

/** A shared folder's row whose accept and decline buttons pass the folder's id (LazyItemRenderer kind 0). */
@Composable
fun SharedFolderRow(folder: SharedFolder, onAccept: (String) -> Unit, onDecline: (String) -> Unit) {
    ListItem(
        headlineContent = { Text(folder.displayName) },
        supportingContent = { SharedFolderRowContent(folder, onAccept, onDecline) },
        leadingContent = { Icon(Icons.Default.Share, contentDescription = null) },
    )
}

/** A remote device's row whose click runs the given action (LazyItemRenderer's DeferredAction kind 1). */
@Composable
fun RemoteFilesUi.deviceRow(device: RemoteDeviceInfo, action: Function0<*>?, modifier: Modifier = Modifier) =
    deviceRow(device, action?.let { { it.invoke(); Unit } }, modifier)
