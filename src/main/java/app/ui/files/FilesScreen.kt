package app.ui.files

import app.trust.onExportDestinationPicked
import app.trust.onExportFileRequested
import app.clipboard.ActionSuspendLambda
import util.Base64Encoder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import app.auth.Account
import androidx.compose.runtime.State
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.ui.components.PritaBexPillTabs
import app.ui.components.PritaBexScreenHeader
import app.ui.components.SecureShareDraftsCard
import app.ui.components.DialogScrollBody
import androidx.compose.foundation.text.input.internal.a_2
import com.pritabex.app.data.repository.DeclineAction
import app.ui.remotefiles.OpenFileIntent
import app.transfer.DeferredAction
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.AndroidResourceAction
import app.contacts.Contact
import app.ui.common.Messenger
import com.pritabex.app.data.db.OutboxItem
import kotlinx.coroutines.launch
import app.ui.theme.Spacing
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.ApiErrors
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.SecureShareImportMetadata
import java.io.File

/**
 * The Files tab: files received on this device (Inbox: open, share, save as, delete) and files sent from it
 * (Outbox: progress and state, retry, delete, clear history); picked files are sent to one of the
 * user's other devices. A file of either list can be shared by a link; the Outbox tab lists the links
 * with share and revoke.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(viewModel: FilesViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val incoming by viewModel.incomingFiles.collectAsState()
    val outgoing by viewModel.outboxItems.collectAsState()
    val devices by viewModel.devices.collectAsState()
    val uploads by viewModel.uploadQueue.collectAsState()
    val downloads by viewModel.downloadQueue.collectAsState()
    val message by viewModel.syncFlow.collectAsState()
    val refreshError by viewModel.errorMessage.collectAsState()
    val refreshing by viewModel.refreshState.collectAsState()
    val links by viewModel.visibleShareLinks.collectAsState()
    val createdLink by viewModel.shareLinkToken.collectAsState()
    val imports by viewModel.pendingImports.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val incomingState = viewModel.incomingFiles.collectAsState()
    val busy = viewModel.busy.collectAsState()
    val refreshingState = viewModel.refreshState.collectAsState()
    val selectedTransfer by viewModel.selectedTransfer.collectAsState()
    val enabling by viewModel.enableInProgress.collectAsState()
    // Outgoing files with the progress of uploads under way.
    val transfers = remember { derivedStateOf<List<OutboxItem>?> { outgoing.map { it.copy(progressPercent = uploads[it.fileRecordId] ?: it.progressPercent) } } }
    val outboxTitle = rememberUpdatedState(stringResource(R.string.files_tab_outbox, outgoing.size))
    val dialogState = rememberSaveable(stateSaver = SelectionSaver) { mutableStateOf<FilesSelection?>(null) }
    // The selection goes once neither its received file nor its transfer is listed any more.
    val generation by viewModel.tokenStore.epoch.collectAsState()
    val selectedFile = Base64Encoder.selectedItem(dialogState.value, viewModel.currentIdentity(), generation, incoming, MultiSelector(2)) as CachedFile?
    LaunchedEffect(selectedFile, selectedTransfer) { ActionSuspendLambda(2, selectedFile, selectedTransfer, dialogState).invoke(this) }
    // Two panes on a wide screen: the list and the selected item's details.
    val showDetailPane = LocalConfiguration.current.screenWidthDp >= 600
    val messageScope = rememberCoroutineScope()
    val messenger = remember(context, snackbar) {
        object : Messenger {
            override fun show(message: String) {
                messageScope.launch { snackbar.showSnackbar(message) }
            }

            override fun open(file: File) {
                OpenFileIntent(context, file, 0).invoke()
            }
        }
    }
    UndoSnackbarEffect(
        viewModel.pendingRevocations,
        snackbar,
        { context.getString(R.string.files_link_revoked_undo) },
        stringResource(R.string.undo_action),
        viewModel::undoRevokeShareLink,
        viewModel::commitRevokeShareLink,
        viewModel::flushRevocations,
    )
    val contacts by viewModel.sharedLinks.collectAsState()
    // A contact's pick (AttachFileClick): made under the account signed in at the click, it names the
    // contact the picked files go to, each file a batch of its own; a pick under an account that is no
    // longer this device's sends nothing.
    val pickAccount = remember { mutableStateOf<Account?>(null) }
    val pendingPick = remember { mutableStateOf<ContactFilePickerIntent?>(null) }
    // AttachFileClick also keeps the pick's request id and clears its result and the target chooser,
    // which this screen does not show.
    val pickRequestId = remember { mutableStateOf<String?>(null) }
    val pickResult = remember { mutableStateOf<String?>(null) }
    val pickerVisible = remember { mutableStateOf(false) }
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val pick = pendingPick.value
        pendingPick.value = null
        val contact = contacts.filterIsInstance<Contact>().firstOrNull { it.id == pick?.recipientUserId }
        if (pick != null && viewModel.isOwner(pick.owner) && contact != null && uris.isNotEmpty()) {
            viewModel.sendFilesToContact(context, uris, contact)
        }
    }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // The device the next picked files go to, chosen before the picker opens.
    var target by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val deviceId = target
        if (deviceId != null && uris.isNotEmpty()) viewModel.importFiles(context, uris, deviceId)
    }
    // A share link for any file (the first commit's FilesContentLambda row): the picker episode under
    // way, then the picked source whose link dialog asks for the link's hours and downloads (a_2 kind
    // 4 takes the pick, DeclineAction kind 1 the dialog's confirm).
    val linkPick = remember { mutableStateOf<ShareLinkPickerEpisode?>(null) }
    val linkSelection = rememberSaveable(stateSaver = stateSaver) { mutableStateOf<ShareLinkPickerSelection?>(null) }
    val linkHours = rememberSaveable { mutableStateOf("24") }
    val linkDownloads = rememberSaveable { mutableStateOf("") }
    val linkPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        a_2(viewModel, linkPick, linkSelection, linkHours, linkDownloads, 4).invoke(uri)
    }
    // The received file the next created document is saved from, bound to its session.
    val pendingExport = remember { mutableStateOf<FileExportAction?>(null) }
    val saveAs = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        onExportDestinationPicked(viewModel, context, pendingExport, uri)
    }
    Column(Modifier.fillMaxSize()) {
        PritaBexScreenHeader(
            title = stringResource(R.string.files_title),
            modifier = Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.screenVertical),
            subtitle = stringResource(R.string.files_subtitle),
        )
        // Only drafts of kind File are shown here; the card shows nothing when there are none.
        SecureShareDraftsCard(
            ArrayList(imports.filterIsInstance<SecureShareImportMetadata>().filter { it.kind == ClipboardItemType.File }),
            viewModel::discardSecureShareImport,
            Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = 4.dp),
        )
        linkSelection.value?.let { selection ->
            AlertDialog(
                onDismissRequest = { RefreshSettingsLambda(selection, linkSelection, 0).invoke() },
                title = { Text(stringResource(R.string.files_create_link)) },
                text = { DialogScrollBody(true) { LinkDialogBodyContent(linkHours, linkDownloads)(this) } },
                confirmButton = {
                    TextButton(
                        onClick = { DeclineAction(selection, viewModel, context, linkSelection, linkHours, linkDownloads, 1).invoke() },
                        modifier = Modifier.testTag("files_link_create"),
                    ) { Text(stringResource(R.string.files_create_link)) }
                },
                dismissButton = {
                    TextButton(onClick = { RefreshSettingsLambda(selection, linkSelection, 1).invoke() }) { Text(stringResource(R.string.clip_edit_cancel)) }
                },
            )
        }
        // The last action's or refresh's message, with Set up contact files when that can clear it: the
        // newer of the two shows (the first commit's actions, save as among them, write theirs where a
        // refresh does), the other once it clears.
        var shownIssue by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(message) { shownIssue = message ?: refreshError }
        LaunchedEffect(refreshError) { shownIssue = refreshError ?: message }
        shownIssue?.let { issue ->
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                // Named: by position the call is OutboxListRows' overload, which takes setup first and dismiss second.
                item { OutboxSetupItem(issue, onDismiss = viewModel::dismissMessage, onSetUp = viewModel::enableFilesForCurrentUser) }
            }
        }
        // A created link goes to the share sheet, or failing that to Copy (ShareLinkHandoffDialog).
        createdLink?.let { link ->
            val gate = remember(link) { viewModel.activeGate.updateAndGet { it ?: LaunchGate(link) }!! }
            ShareLinkHandoffDialog(
                gate,
                link,
                { shared -> check(AndroidResourceAction(context, 7)(shared) == true) },
                { copied -> check(AndroidResourceAction(context, 8)(copied) == true) },
                DeferredAction(19, viewModel, context)::invoke,
                {
                    DeferredAction(18, viewModel, gate).invoke()
                    viewModel._shareLinkToken.compareAndSet(link, null)
                },
            )
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.screenHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.files_send_to), style = MaterialTheme.typography.labelLarge)
            devices.filterIsInstance<CachedDevice>().filter { !it.isRevoked }.sortedWith(OnlineFirstComparator()).forEach { device ->
                TextButton(onClick = {
                    target = device.deviceId
                    picker.launch(arrayOf("*/*"))
                }) { DeviceRowContent(emptyMap(), device)(this) }
            }
            contacts.filterIsInstance<Contact>().forEach { contact ->
                TextButton(onClick = {
                    pickAccount.value = viewModel.currentIdentity()
                    AttachFileClick(viewModel, context, contact, contactPicker, pickAccount, pickerVisible, pendingPick, pickRequestId, pickResult)()
                }) { Text(contact.nickname ?: contact.displayName) }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.screenHorizontal)) {
            // Create link with its hint, in the tab's action row so that the lists keep their height:
            // disabled while an episode or a selection from a previous pick is still held.
            TextButton(
                onClick = { viewModel.onCreateLink(context, linkPicker, linkPick, linkSelection) },
                enabled = linkPick.value == null && linkSelection.value == null,
            ) { Text(stringResource(R.string.files_create_link)) }
            Text(
                stringResource(R.string.files_create_link_hint),
                Modifier.align(Alignment.CenterVertically),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            ScreenRecompose(busy.value, viewModel::enableFilesForCurrentUser, enabling)
            TextButton(onClick = viewModel::replaceOwnFileKeys, modifier = Modifier.testTag("files_replace_own_file_keys")) { Text(stringResource(R.string.files_replace_own_file_keys)) }
            TextButton(onClick = viewModel::acceptContactTransfers) { Text(stringResource(R.string.files_accept_contact_files)) }
            // The open repair the setup's security check offers for review (the first commit's
            // ScreenSlotLambda case 1): finishing it runs ReviewActionCallback kind 0.
            val review by viewModel.reviewState.collectAsState()
            review?.let { open ->
                val onFinish = remember(viewModel, open) { ReviewActionCallback(viewModel, open, 0) }
                TextButton(onClick = onFinish, enabled = !busy.value && viewModel.isOwner(open.id), modifier = Modifier.testTag("files_repair_finish")) {
                    Text(stringResource(R.string.files_repair_finish))
                }
            }
        }
        // Each contact file offer, accepted or declined on its own (ContactOfferRowContent); its buttons
        // wait while one is being answered.
        val offers by viewModel.contactOffers.collectAsState()
        val accepting = viewModel.linkInProgress.collectAsState()
        val declining = viewModel.folderFlow.collectAsState()
        val answering = remember { derivedStateOf { accepting.value || declining.value } }
        offers.forEach { offer ->
            ListItem(
                headlineContent = { Text(offer.originalFileName) },
                modifier = Modifier.testTag("contact-file-offer-${offer.id}"),
                trailingContent = { ContactOfferRowContent(viewModel, offer, answering).invoke() },
            )
        }
        PritaBexPillTabs(
            labels = listOf(
                stringResource(R.string.files_tab_inbox, incoming.size),
                stringResource(R.string.files_tab_outbox, outgoing.size),
            ),
            selectedIndex = tab.intValue,
            onSelected = { tab.intValue = it },
            modifier = Modifier.padding(horizontal = Spacing.screenHorizontal),
            testTags = listOf("files_inbox_tab", "files_outbox_tab"),
        )
        PullToRefreshBox(refreshing, { viewModel.refresh(true) }, Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    FilesDetailContent(
                        showDetailPane,
                        // Sharing hands this device's copy (downloaded first when needed) to the share sheet.
                        { file ->
                            viewModel.openFile(file.id, file.ownerScope.ifEmpty { null }, context, file.originalFileName ?: file.relativePath ?: "file") { shared ->
                                shared?.let { OpenFileIntent(context, it, 1).invoke() }
                            }
                        },
                        { file -> viewModel.deleteReceived(file) },
                        { file -> viewModel.openFile(file, messenger) {} },
                        { file -> onExportFileRequested(viewModel, saveAs, pendingExport, file) },
                        viewModel,
                        messenger,
                        busy,
                        { ListItem(headlineContent = { Text(stringResource(R.string.files_empty_title)) }, supportingContent = { Text(stringResource(R.string.files_empty)) }) },
                        context,
                        tab,
                        incomingState,
                        dialogState,
                        transfers,
                        refreshingState,
                        outboxTitle,
                        selectedFile,
                        selectedTransfer,
                    )(this)
                }
                if (tab.intValue == 1 && links.isNotEmpty()) {
                    ListItem(headlineContent = { Text(stringResource(R.string.share_link_chooser_title)) }, supportingContent = { Text(stringResource(R.string.files_link_note)) })
                    links.forEach { link ->
                        ListItem(
                            headlineContent = { Text(link.fileName) },
                            supportingContent = { Text(link.localShareUrl ?: link.expiresAtUtc) },
                            // Revoke, and Share while the link's address is kept here; a revoked link gets only a label.
                            trailingContent = {
                                Row { ScreenItemLambda(0, link, { it: ShareLinkSummary -> viewModel.revokeShareLink(it.id) }, { url: String -> AndroidResourceAction(context, 7)(url) })(this) }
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

/**
 * The Inbox list: one row per received file, swiped end to start to delete it ([onItemAction]);
 * a tap selects it for the detail pane. [onOpen], given only with the detail pane, opens the file
 * in place of [onTransferAction]. [fallbackContent] stands for an empty list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxList(
    items: List<CachedFile>?,
    onItemClick: (CachedFile) -> Unit,
    onItemAction: (CachedFile) -> Unit,
    onTransferAction: (CachedFile) -> Unit,
    onFileAction: (CachedFile) -> Unit,
    onSelect: (CachedFile) -> Unit,
    onOpen: ((CachedFile) -> Unit)?,
    fallbackContent: @Composable () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        if (items.isNullOrEmpty()) item(key = "empty_inbox") { fallbackContent() }
        items(items.orEmpty(), key = { it.id }) { file ->
            val dismissState = rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    if (value == SwipeToDismissBoxValue.EndToStart) onItemAction(file)
                    // The row snaps back; it leaves the list when the deleted file leaves the Inbox.
                    false
                },
            )
            val background = remember(dismissState) { SwipeDeleteBackground(dismissState) }
            SwipeToDismissBox(
                dismissState,
                backgroundContent = { with(background) { invoke() } },
                modifier = Modifier.clickable { onSelect(file) },
                enableDismissFromStartToEnd = false,
            ) {
                Content(file, onItemAction, onItemClick, onOpen ?: onTransferAction, onFileAction, onItemAction)
            }
        }
    }
}

/**
 * A received file: its name (bold while new), open or keep offline, share, the options menu
 * (rename and save as, both through [onRename], which names the copy in the document picker) and
 * delete ([onDelete], else [onArchive]; no delete when both are null).
 */
@Composable
fun InboxFileItem(
    file: CachedFile,
    onArchive: (() -> Unit)?,
    onShare: () -> Unit,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    val fileName = file.originalFileName ?: file.relativePath ?: stringResource(R.string.files_unknown)
    val menuExpanded = remember { mutableStateOf(false) }
    ListItem(
        headlineContent = {
            Text(fileName, fontWeight = if (file.isNew) FontWeight.Bold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
        },
        trailingContent = {
            Row {
                // Opening downloads the file first when this device has no copy yet.
                IconButton(onClick = onOpen) {
                    Icon(
                        if (file.isDownloaded) Icons.Filled.FileOpen else Icons.Filled.Download,
                        stringResource(if (file.isDownloaded) R.string.files_open_name else R.string.files_keep_offline, fileName),
                    )
                }
                IconButton(onClick = onShare) { Icon(Icons.Default.Share, stringResource(R.string.files_share)) }
                Box {
                    IconButton(onClick = { setMenuExpanded(menuExpanded, true) }) {
                        Icon(Icons.Default.MoreVert, stringResource(R.string.transfer_actions_file_options, fileName))
                    }
                    DropdownMenu(readFlag(menuExpanded), { setMenuExpanded(menuExpanded, false) }) {
                        DropdownMenuContent(onRename, onRename, menuExpanded)
                    }
                }
                (onDelete ?: onArchive)?.let { delete ->
                    IconButton(onClick = delete) { Icon(Icons.Default.Delete, stringResource(R.string.files_delete)) }
                }
            }
        },
    )
}

/** The value of a remembered flag (a menu's or a sheet's open state). */
fun readFlag(state: State<Boolean>): Boolean = state.value

fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

fun setSheetVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * The Outbox list: [title] with retry-failed and clear-history, then one row per outgoing file
 * (retry, cancel or delete, details through [onSelect], a link made by [onShare] while its outbox
 * copy is kept). [loading] shows a progress bar; [emptyContent] stands for a list not loaded yet.
 */
@Composable
fun OutboxList(
    items: List<OutboxItem>?,
    onRetry: (OutboxItem) -> Unit,
    onDelete: (OutboxItem) -> Unit,
    onShare: (OutboxItem) -> Unit,
    onSelect: (OutboxItem) -> Unit,
    loading: Boolean,
    title: String,
    onRetryFailed: () -> Unit,
    onClearCompleted: () -> Unit,
    emptyContent: @Composable () -> Unit,
) {
    val clearMode = remember { mutableIntStateOf(1) }
    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "files_header") {
            Column {
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(Modifier.padding(horizontal = Spacing.screenHorizontal), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    if (items.orEmpty().any { it.status == "failed" }) {
                        TextButton(onClick = onRetryFailed) { Text(stringResource(R.string.files_retry_failed)) }
                    }
                    TextButton(onClick = onClearCompleted) { ClearButtonContent(clearMode)(this) }
                }
            }
        }
        when {
            items == null -> item(key = "outbox_loading") { emptyContent() }
            items.isEmpty() -> item(key = "empty_outbox", content = EmptyFilesPlaceholder.Content)
        }
        items(items.orEmpty(), key = { it.fileRecordId }) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    OutboxTransferRow(item, item.status == "uploading" || item.status == "queued", { OutboxItemAction(onRetry, item, 0).invoke() }, { OutboxItemAction(onDelete, item, 1).invoke() }, { onSelect(item) }, { onDelete(item) })
                }
                if (item.localPath != null) {
                    TextButton(onClick = { onShare(item) }) { CreateLinkButtonContent() }
                }
            }
            HorizontalDivider()
        }
    }
}

/**
 * An outgoing file: its name, then its error, upload progress or state and target; retry when it
 * failed, cancel while it is under way, details and delete.
 */
@Composable
fun OutboxTransferRow(
    item: OutboxItem,
    isActive: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val fileName = item.originalFileName ?: item.relativePath ?: stringResource(R.string.files_unknown)
    ListItem(
        headlineContent = { Text(fileName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                item.errorMessage?.let { ApiErrors.localizeErrorMessage(context, it) }
                    ?: if (isActive) "${item.progressPercent}%" else listOfNotNull(item.status, item.targetDeviceName).joinToString(" · "),
            )
        },
        trailingContent = {
            Row {
                if (item.status == "failed") {
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.files_retry)) }
                }
                if (isActive) {
                    IconButton(onClick = onCancel) { Icon(Icons.Default.Close, stringResource(R.string.files_cancel_transfer, fileName)) }
                }
                IconButton(onClick = onOpen) { Icon(Icons.Default.Info, stringResource(R.string.files_details_for, fileName)) }
                if (!isActive) {
                    IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, stringResource(R.string.files_delete)) }
                }
            }
        },
    )
}

/** The detail pane's lines for an outgoing file: state, size, target and error. */
@Composable
fun OutboxDetailContent(transfer: OutboxItem) {
    val context = LocalContext.current
    Text(stringResource(R.string.files_transfer_status, transfer.status))
    Text(stringResource(R.string.files_transfer_size, Formatter.formatShortFileSize(context, transfer.sizeBytes)))
    transfer.targetDeviceName?.let { Text(stringResource(R.string.files_transfer_target, it)) }
    transfer.errorMessage?.let { Text(ApiErrors.localizeErrorMessage(context, it), color = MaterialTheme.colorScheme.error) }
}

/**
 * The contact-files setup action (tag files_set_up_contact_files): disabled while a transfer runs,
 * with a progress mark while a setup is being made ([selectionMode]).
 */
@Composable
fun ScreenRecompose(isTransferActive: Boolean, onClick: () -> Unit, selectionMode: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onClick, modifier = Modifier.testTag("files_set_up_contact_files"), enabled = !isTransferActive && !selectionMode) {
            Text(stringResource(R.string.files_set_up_action))
        }
        if (selectionMode) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    }
}

fun setDialogVisible(state: MutableState<in Boolean>, visible: Boolean) {
    state.value = visible
}

/** Opens [uri] in a viewer; false when no app takes it or its read grant is gone ([SourceUriCheck]). */
internal fun openFile(context: Context, uri: String): Boolean = try {
    val parsed = Uri.parse(uri)
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(parsed, context.contentResolver.getType(parsed) ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: SecurityException) {
    false
}

/** Keeps a picked share-link source (its Uri and picker episode) across recreation; an empty list is none. */
@JvmField
internal val stateSaver: Saver<ShareLinkPickerSelection?, Any> = listSaver(
    save = { selection ->
        selection?.let { listOf(it.source.toString(), it.episode.owner.id, it.episode.owner.device, it.episode.owner.epoch, it.episode.owner.relay, it.episode.generation, it.episode.id) }.orEmpty()
    },
    restore = { saved ->
        if (saved.isEmpty()) null
        else ShareLinkPickerSelection(
            Uri.parse(saved[0] as String),
            ShareLinkPickerEpisode(Account(saved[1] as String, saved[2] as String, saved[3] as Long, saved[4] as String), saved[5] as Long, saved[6] as String),
        )
    },
)

/** Label of the link dialog's first limit: the hours the link stays valid. */
@Composable
fun LinkUrlLabel() {
    Text(stringResource(R.string.files_link_hours))
}

/** Label of the link dialog's second limit: how many downloads the link allows. */
@Composable
fun LinkNoteLabel() {
    Text(stringResource(R.string.files_link_max_downloads))
}

/** Keeps the selected file (its tab, id, owner and generation) across recreation; an empty list is none. */
@JvmField
val SelectionSaver: Saver<FilesSelection?, Any> = listSaver(
    save = { selection ->
        selection?.let { listOf(it.tab, it.id, it.owner.id, it.owner.device, it.owner.epoch, it.owner.relay, it.generation) }.orEmpty()
    },
    restore = { saved ->
        if (saved.isEmpty()) null
        else FilesSelection(saved[0] as Int, saved[1] as String, Account(saved[2] as String, saved[3] as String, saved[4] as Long, saved[5] as String), saved[6] as Long)
    },
)

/** The files destination of the main navigation host, as `RemoteFilesLambda`'s last mode calls it. */
object FilesScreen {
    /**
     * Draws the Files tab into [composer] with [viewModel], or the destination's own view model when
     * null. The route and the host's state are taken as the call passes them; the tab reads neither.
     */
    fun filesScreen(viewModel: FilesViewModel?, route: app.transfer.MobileNotificationRoute?, state: Any?, composer: androidx.compose.runtime.Composer, changed: Int) {
        val screen: @Composable () -> Unit = { FilesScreen(viewModel ?: hiltViewModel()) }
        @Suppress("UNCHECKED_CAST")
        (screen as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, changed)
    }
}
