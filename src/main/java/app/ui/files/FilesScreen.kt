package app.ui.files

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import app.ui.components.PritaBexPillTabs
import app.ui.components.PritaBexScreenHeader
import app.ui.remotefiles.OpenFileIntent
import app.contacts.Contact
import app.ui.theme.Spacing
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.ApiErrors
import java.io.File

/**
 * The Files tab: files received on this device (Inbox: open, share, save as, delete) and files sent from it
 * (Outbox: progress and state, retry, delete, clear history); picked files are sent to one of the
 * user's other devices. A file of either list can be shared by a link; the Outbox tab lists the links
 * with revoke.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(viewModel: FilesViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val incoming by viewModel.incomingFiles.collectAsState()
    val outgoing by viewModel.outgoingFiles.collectAsState(emptyList())
    val devices by viewModel.devices.collectAsState()
    val uploads by viewModel.uploadQueue.collectAsState()
    val downloads by viewModel.downloadQueue.collectAsState()
    val message by viewModel.syncFlow.collectAsState()
    val refreshError by viewModel.errorMessage.collectAsState()
    val refreshing by viewModel.refreshState.collectAsState()
    val links by viewModel.visibleShareLinks.collectAsState()
    val createdLink by viewModel.shareLinkToken.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    UndoSnackbarEffect(
        viewModel.revokeEvents,
        snackbar,
        { context.getString(R.string.files_link_revoked_undo) },
        stringResource(R.string.undo_action),
        viewModel::undoRevokeShareLink,
        viewModel::commitRevokeShareLink,
        viewModel::flushRevocations,
    )
    val contacts by viewModel.sharedLinks.collectAsState()
    // The contact the next picked files go to, as one batch.
    var contactTarget by remember { mutableStateOf<Contact?>(null) }
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val contact = contactTarget
        if (contact != null && uris.isNotEmpty()) viewModel.sendFilesToContact(context, uris, contact)
    }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // The device the next picked files go to, chosen before the picker opens.
    var target by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val deviceId = target
        if (deviceId != null && uris.isNotEmpty()) viewModel.importFiles(context, uris, deviceId)
    }
    // The received file the next created document is saved from.
    var saving by remember { mutableStateOf<CachedFile?>(null) }
    val saveAs = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = saving
        if (file != null && uri != null) viewModel.saveAs(file, context, uri)
    }
    Column(Modifier.fillMaxSize()) {
        PritaBexScreenHeader(
            title = stringResource(R.string.files_title),
            modifier = Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.screenVertical),
            subtitle = stringResource(R.string.files_subtitle),
        )
        (message ?: refreshError)?.let { Text(it, Modifier.padding(horizontal = Spacing.screenHorizontal), color = MaterialTheme.colorScheme.error) }
        createdLink?.let { Text(it, Modifier.padding(horizontal = Spacing.screenHorizontal)) }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.screenHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.files_send_to), style = MaterialTheme.typography.labelLarge)
            devices.filterIsInstance<CachedDevice>().filter { !it.isRevoked }.forEach { device ->
                TextButton(onClick = {
                    target = device.deviceId
                    picker.launch(arrayOf("*/*"))
                }) { DeviceRowContent(emptyMap(), device)(this) }
            }
            contacts.filterIsInstance<Contact>().forEach { contact ->
                TextButton(onClick = {
                    contactTarget = contact
                    contactPicker.launch(arrayOf("*/*"))
                }) { Text(contact.nickname ?: contact.displayName) }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.screenHorizontal)) {
            TextButton(onClick = viewModel::enableFilesForCurrentUser) { Text(stringResource(R.string.files_set_up_action)) }
            TextButton(onClick = viewModel::replaceOwnFileKeys) { Text(stringResource(R.string.files_replace_own_file_keys)) }
            TextButton(onClick = viewModel::acceptContactTransfers) { Text(stringResource(R.string.files_accept_contact_files)) }
        }
        PritaBexPillTabs(
            labels = listOf(
                stringResource(R.string.files_tab_inbox, incoming.size),
                stringResource(R.string.files_tab_outbox, outgoing.size),
            ),
            selectedIndex = tab.intValue,
            onSelected = { tab.intValue = it },
            modifier = Modifier.padding(horizontal = Spacing.screenHorizontal),
        )
        PullToRefreshBox(refreshing, { viewModel.refresh(true) }, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                if (tab.intValue == 0) {
                    if (incoming.isEmpty()) {
                        item { ListItem(headlineContent = { Text(stringResource(R.string.files_empty_title)) }, supportingContent = { Text(stringResource(R.string.files_empty)) }) }
                    }
                    items(incoming, key = { it.id }) { file ->
                        val name = file.originalFileName ?: file.relativePath ?: stringResource(R.string.files_unknown)
                        ListItem(
                            headlineContent = { Text(name) },
                            supportingContent = { Text(downloads[file.id]?.let { "$it%" } ?: Formatter.formatShortFileSize(context, file.size)) },
                            trailingContent = {
                                Row {
                                    // Opening downloads the file first when this device has no copy yet.
                                    TextButton(onClick = {
                                        viewModel.openFile(file.id, file.ownerScope.ifEmpty { null }, context, name) { opened -> opened?.let { OpenFileIntent(context, it, 0).invoke() } }
                                    }) { Text(stringResource(R.string.files_open_name, name)) }
                                    // The link is made from this device's copy, downloaded first when needed.
                                    TextButton(onClick = {
                                        viewModel.openFile(file.id, file.ownerScope.ifEmpty { null }, context, name) { opened -> opened?.let { viewModel.createShareLink(Uri.fromFile(it), name) } }
                                    }) { CreateLinkButtonContent() }
                                    IconButton(onClick = {
                                        viewModel.openFile(file.id, file.ownerScope.ifEmpty { null }, context, name) { opened -> opened?.let { OpenFileIntent(context, it, 1).invoke() } }
                                    }) { Icon(Icons.Default.Share, stringResource(R.string.files_share)) }
                                    IconButton(onClick = {
                                        saving = file
                                        saveAs.launch(name)
                                    }) { Icon(Icons.Rounded.SaveAlt, stringResource(R.string.save_as)) }
                                    IconButton(onClick = { viewModel.deleteReceived(file) }) { Icon(Icons.Default.Delete, stringResource(R.string.files_delete)) }
                                }
                            },
                        )
                    }
                } else {
                    if (outgoing.isEmpty()) item(content = EmptyFilesPlaceholder.Content)
                    items(outgoing, key = { it.fileRecordId }) { item ->
                        ListItem(
                            headlineContent = { Text(item.originalFileName ?: stringResource(R.string.files_unknown)) },
                            supportingContent = {
                                Text(
                                    item.errorMessage?.let { ApiErrors.localizeErrorMessage(context, it) }
                                        ?: uploads[item.fileRecordId]?.let { "$it%" }
                                        ?: listOfNotNull(item.status, item.targetDeviceName).joinToString(" · "),
                                )
                            },
                            trailingContent = {
                                Row {
                                    if (item.status == "failed") {
                                        TextButton(onClick = { viewModel.retryTransfer(item) }) { Text(stringResource(R.string.files_retry)) }
                                    }
                                    item.localPath?.let { path ->
                                        TextButton(onClick = { viewModel.createShareLink(Uri.fromFile(File(path)), item.originalFileName ?: File(path).name) }) { CreateLinkButtonContent() }
                                    }
                                    IconButton(onClick = { viewModel.deleteTransfer(item) {} }) { Icon(Icons.Default.Delete, stringResource(R.string.files_delete)) }
                                }
                            },
                        )
                    }
                    item {
                        TextButton(onClick = viewModel::clearCompleted, Modifier.padding(horizontal = Spacing.screenHorizontal)) {
                            ClearButtonContent(tab)(this)
                        }
                    }
                    if (links.isNotEmpty()) {
                        item { ListItem(headlineContent = { Text(stringResource(R.string.share_link_chooser_title)) }, supportingContent = { Text(stringResource(R.string.files_link_note)) }) }
                    }
                    items(links, key = { "link:" + it.id }) { link ->
                        ListItem(
                            headlineContent = { Text(link.fileName) },
                            supportingContent = { Text(link.localShareUrl ?: link.expiresAtUtc) },
                            trailingContent = {
                                // A revoked link gets only a label and no actions (the excluded ScreenItemLambda, mode 0).
                                if (link.revokedAtUtc == null) {
                                    TextButton(onClick = { viewModel.revokeShareLink(link.id) }) { Text(stringResource(R.string.files_link_revoke)) }
                                } else {
                                    Text(stringResource(R.string.files_link_revoked), style = MaterialTheme.typography.labelSmall)
                                }
                            },
                        )
                    }
                }
            }
            // Last child of the box, so it is drawn above the list.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
}
