package app.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.contacts.SharedFolder
import app.ui.remotefiles.RemoteFilesUi
import com.pritabex.app.data.model.RemoteDeviceInfo

/** A shared folder's row whose accept and decline buttons pass the folder's id (LazyItemRenderer kind 0). */
@Composable
fun SharedFolderRow(folder: SharedFolder, onAccept: (String) -> Unit, onDecline: (String) -> Unit) =
    SharedFolderRow(folder, { shared: SharedFolder -> onAccept(shared.folderId) }, { shared: SharedFolder -> onDecline(shared.folderId) })

/** A remote device's row whose click runs the given action (LazyItemRenderer's DeferredAction kind 1). */
@Composable
fun RemoteFilesUi.deviceRow(device: RemoteDeviceInfo, action: Function0<*>?, modifier: Modifier = Modifier) =
    deviceRow(device, action?.let { { it.invoke(); Unit } }, modifier)
