/*
 * Renders the remote files screen: a list of remote devices, the folders of an opened device, a
 * breadcrumb bar and a collapsible setup card. `RemoteFilesScreen` collects the view model's flows
 * and keeps the list pane's entries and selection in local state. It shows errors and messages in
 * a snackbar and passes everything to `RemoteFilesScaffoldContent`, which chooses the content for
 * the current state. `DeviceListContent` splits devices into browsable ones and the rest, dropping
 * offline duplicates by a normalized name and platform key. The `RemoteFilesUi` object exposes the
 * private composables through static or plain-function entry points.
 */
package app.ui.remotefiles

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.join.ActionCallback
import app.join.asCallback
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexHeroCard
import app.ui.components.PritaBexScreenHeader
import layout.LayoutSpec
import app.ui.theme.AppColors
import app.ui.theme.Dimens
import app.ui.theme.Radius
import com.pritabex.app.R
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.BrowseSuccess
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.data.repository.TransferComponent
import kotlinx.coroutines.launch

// Normalized (name, platform) pair used to hide offline duplicates of browsable devices
private fun RemoteDeviceInfo.deviceKey(): Pair<String, String>? {
    // The name is trimmed and lowercased, and a null or blank name gives no key, so unnamed
    // devices are never treated as duplicates. For example, " Pixel " on "Android " gives
    // ("pixel", "android").
    val name = deviceName?.trim()?.lowercase() ?: return null
    if (name.isEmpty()) return null
    // A missing platform still yields a key, so it matches only other entries with the same name
    // that also lack a platform.
    val p = platform?.trim()?.lowercase().orEmpty()
    return name to p
}

/**
 * The list's element type is not checked at runtime, so a success holding other elements fails
 * only when a row reads them. Every non-success outcome must be a `Failure`, because the cast
 * throws for any other subtype.
 */
@Suppress("UNCHECKED_CAST")
fun remoteFilesUiState(outcome: TransferComponent): ResultProvider = when (outcome) {
    is BrowseSuccess<*> -> DeviceList(outcome.value as List<RemoteDeviceInfo>, null)
    else -> ErrorState((outcome as Failure).message, null, emptyList(), null)
}

/**
 * The expanded flag is hoisted: the card keeps no state, and the icon and hint change only after
 * the caller feeds the new value back in.
 */
@Composable
fun RemoteBrowseSetupCard(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier,
) {
    PritaBexHeroCard(modifier = modifier) {
        // The whole header row is the touch target, and it reports the negation of the current
        // value rather than toggling anything itself.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onExpandedChange(!expanded) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take all the free width, which pushes the chevron to the
            // row's end.
            Text(
                text = stringResource(R.string.remote_setup_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            // The chevron is decorative because the row itself is the action, so it has no content
            // description.
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        if (expanded) {
            Text(text = stringResource(R.string.remote_setup_hint), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Collects the view model's state, error and transfer flows, remembers the preferences and the
 * help flag, and routes errors and view-model messages to one snackbar host. It then draws the
 * content through `RemoteFilesScaffoldContent`.
 */
@Composable
fun RemoteFilesScreen(viewModel: RemoteFilesViewModel = hiltViewModel(), layout: LayoutSpec) {
    val state by viewModel.ui.collectAsState()
    val error by viewModel.error.collectAsState()
    val transfer by viewModel.transfer.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered so the preferences are fetched once per composition, not on every recomposition.
    val preferences = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // The stored flag is read only when this state is first created, and it defaults to collapsed.
    // Later changes arrive through `onHelpExpandedChange`.
    val helpExpanded = remember {
        mutableStateOf(preferences.getBoolean(KEY_REMOTE_HELP_EXPANDED, false))
    }
    // `entries` and `selected` are written only by the `LaunchedEffect` keyed on `state` below, so
    // they keep showing the last folder while other states are shown.
    val entries = remember { mutableStateOf(emptyList<RemoteFileBrowseEntry>()) }
    val selected = remember { mutableStateOf<RemoteFileBrowseEntry?>(null) }
    // Wraps the preferences and the help state in an `ActionCallback`, and its result is passed
    // wherever the help toggle's `(Boolean) -> Unit` is expected.
    val onHelpExpandedChange: (Boolean) -> Unit = ActionCallback(2, preferences, helpExpanded).asCallback()

    // Keyed on `Unit`, so the session is re-announced each time this screen enters composition,
    // not on recomposition.
    LaunchedEffect(Unit) { viewModel.onSessionChanged() }

    // Reruns on every state change. Only a FileList refreshes the list pane's entries and its
    // selection; other states leave both as they were.
    LaunchedEffect(state) {
        // Any state other than `FileList` ends the effect here, leaving `entries` and `selected`
        // untouched.
        val fileList = state as? FileList ?: return@LaunchedEffect
        // Each listed entry is paired with the action token's item, which is null when there is no
        // token, and with that entry's path.
        entries.value = fileList.entries.map { RemoteFileBrowseEntry(fileList.actionToken?.item, it.path) }
        selected.value = fileList.currentEntry
    }

    // The snackbar callback captures the remembered scope, so the snackbar jobs it launches end
    // when the screen leaves composition.
    val showMessage: (String) -> Unit = ActionCallback(3, scope, snackbarHostState).asCallback()
    // The effect reruns only when the error value changes, so an equal error reported twice in a
    // row is shown once, and null shows nothing.
    LaunchedEffect(error) { error?.let(showMessage) }
    // Collects for the whole time the screen is composed and passes every emitted message to the
    // same snackbar callback as errors.
    LaunchedEffect(Unit) { viewModel.messages.collect(showMessage) }

    // `RemoteFilesScaffoldContent` returns a function of the scaffold's padding, which is invoked
    // here. The `ui` flow is passed again as a `State` next to the already read `state`.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        RemoteFilesScaffoldContent(
            viewModel, state.provideResult(), viewModel.isLoading.collectAsState(), onHelpExpandedChange, layout,
            viewModel.ui.collectAsState(), entries, context, viewModel::showMessage,
            viewModel.pendingJobState.collectAsState(), helpExpanded, selected,
        )(paddingValues)
    }
}

/**
 * Both the back arrow and the device chip call `onBack`. The crumbs follow the chip, and the
 * scroll edge divider is drawn below the row.
 */
@Composable
private fun BreadcrumbBar(
    deviceLabel: String,
    breadcrumbs: List<Crumb>,
    onBack: () -> Unit,
    showHeaderEdge: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, stringResource(R.string.remote_back))
        }
        Spacer(modifier = Modifier.width(4.dp))
        SuggestionChip(
            onClick = onBack,
            label = { Text(deviceLabel) },
            icon = { Icon(Icons.Default.Devices, contentDescription = null) },
        )
        // A separator comes before every crumb, so crumbs [A, B] read "Device / A / B", and the
        // root shows only the chip.
        for (crumb in breadcrumbs) {
            Text(
                text = " / ",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = crumb.name,
                color = MaterialTheme.colorScheme.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // Emitted after the `Row`, so the caller's column places the divider beneath the bar rather
    // than inside it.
    PritaBexHeaderScrollEdgeDivider(showHeaderEdge, Modifier.testTag("remote_files_header_scroll_edge"))
}

/**
 * Shows the header, then either an empty placeholder or a lazy list with an optional help item.
 * Browsable devices come first, followed by unreachable devices without a browsable twin.
 */
@Composable
private fun DeviceListContent(
    devices: List<RemoteDeviceInfo>,
    helpExpanded: Boolean,
    onHelpExpandedChange: (Boolean) -> Unit,
    onDeviceClick: (RemoteDeviceInfo) -> Unit,
) {
    val browsable = devices.filter { it.canBrowseRemotely }
    // Holds only the keys of named browsable devices. Unnamed ones have no key and so hide
    // nothing.
    val browsableKeys = browsable.mapNotNull { it.deviceKey() }.toSet()
    // A non-browsable device is kept unless its key matches a browsable one. A null key makes the
    // `let` null, and `null != false` keeps the device. For example, an offline "pixel"/"android"
    // is dropped when an online "Pixel"/"Android" exists, while an unnamed device is always kept.
    val notOnSameWifi = devices.filter {
        !it.canBrowseRemotely && it.deviceKey()?.let { k -> k !in browsableKeys } != false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PritaBexScreenHeader(
            stringResource(R.string.remote_title),
            Modifier.padding(horizontal = Dimens.headerHorizontal, vertical = Dimens.headerVertical),
            stringResource(R.string.remote_subtitle),
        )
        // With no devices at all, the placeholder fills the remaining height and the list, help
        // item and divider are skipped.
        if (devices.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.DevicesOther,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = AppColors.muted,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = stringResource(R.string.remote_no_devices), style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = stringResource(R.string.remote_no_devices_hint),
                        color = AppColors.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Returns only from the `Column` lambda, so nothing after the placeholder is emitted.
            return@Column
        }
        // Read through `rememberUpdatedState` so that the derived state, created once, sees the
        // current value instead of the first one captured.
        val hasDevices by rememberUpdatedState(devices.isNotEmpty())
        val listState = rememberLazyListState()
        // The divider appears as soon as the list has scrolled off its very top, whether by whole
        // items or by a partial offset.
        val showHeaderEdge by remember {
            derivedStateOf {
                (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) && hasDevices
            }
        }
        PritaBexHeaderScrollEdgeDivider(showHeaderEdge, Modifier.testTag("remote_devices_header_scroll_edge"))
        LazyColumn(modifier = Modifier.fillMaxSize().weight(1f), state = listState) {
            // The help item is shown when some device is unreachable, or when none can be browsed,
            // which includes a list of only unreachable devices.
            if (notOnSameWifi.isNotEmpty() || browsable.isEmpty()) {
                item { with(DeviceListItemContent(helpExpanded, onHelpExpandedChange)) { Content() } }
            }
            if (browsable.isNotEmpty()) item { with(RemoteOnlineLabel) { invoke() } }
            // Row content for browsable devices is built by `deviceItems` with mode 0. The item
            // count must equal the list's size, because each index is looked up in that same list.
            items(browsable.size, itemContent = deviceItems(0, browsable, onDeviceClick))
            if (notOnSameWifi.isNotEmpty()) item { with(RemoteUnavailableLabel) { invoke() } }
            // Row content for the remaining devices uses mode 1 over `notOnSameWifi`, under its
            // own label.
            items(notOnSameWifi.size, itemContent = deviceItems(1, notOnSameWifi, onDeviceClick))
        }
    }
}

/**
 * Chooses an icon from the platform. When `onClick` is null, the row has no folder icon, no click
 * handling and no focus border.
 */
@Composable
private fun DeviceRow(
    device: RemoteDeviceInfo,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }

    // The platform is lowercased but not trimmed, so " android" or an unlisted or null platform
    // gets the generic devices icon.
    val icon = when (device.platform?.lowercase()) {
        "android" -> Icons.Default.PhoneAndroid
        "ios" -> Icons.Default.PhoneIphone
        "mac", "macos" -> Icons.Default.Laptop
        "linux" -> Icons.Default.Computer
        "windows" -> Icons.Default.DesktopWindows
        else -> Icons.Default.Devices
    }
    // The trailing folder icon marks a row as openable, and it appears only when a click handler
    // exists.
    val trailing: (@Composable () -> Unit)? = if (onClick != null) {
        { Icon(Icons.Default.FolderOpen, contentDescription = null) }
    } else {
        null
    }

    // The border's colour follows `isFocused`, which `onFocusChanged` updates. A focused row gets
    // a primary outline, and any other row keeps a transparent border of the same width, so its
    // size stays the same.
    val clickModifier = if (onClick != null) {
        modifier.fillMaxWidth()
            .combinedClickable(onLongClick = {}, onClick = onClick)
            .onFocusChanged { f -> isFocused = f.hasFocus }
            .border(
                width = 2.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = RoundedCornerShape(Radius.item),
            )
    } else {
        // A row without a click handler still takes the full width, so it lines up with clickable
        // rows.
        modifier.fillMaxWidth()
    }

    // The supporting line comes from `DeviceRowContent(device)`, whose result is invoked as a
    // composable inside this slot.
    ListItem(
        headlineContent = {
            // DeviceRowContent.java's content: browsable devices in semi-bold on the surface colour,
            // the others in normal weight on the variant colour.
            Text(
                device.deviceName ?: stringResource(R.string.remote_unknown_device),
                color = if (device.canBrowseRemotely) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (device.canBrowseRemotely) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
        modifier = clickModifier,
        supportingContent = { DeviceRowContent(device)() },
        leadingContent = { Icon(icon, contentDescription = device.deviceName) },
        trailingContent = trailing,
    )
}

/**
 * Shows the header with the device name, the breadcrumb bar, and then either an empty folder
 * message or the entries built by `DeviceListBuilder`.
 */
@Composable
private fun FileListContent(
    state: FileList,
    activePath: String?,
    onCancel: () -> Unit,
    onEntryClick: (BrowseEntry) -> Unit,
    onBack: () -> Unit,
    onOpen: (BrowseEntry) -> Unit,
    onDownload: (BrowseEntry) -> Unit,
    onShare: (BrowseEntry) -> Unit,
) {
    val device = state.device
    // Same pattern as the device list: the divider shows only when the list has scrolled and there
    // are entries.
    val hasEntries by rememberUpdatedState(state.entries.isNotEmpty())
    val listState = rememberLazyListState()
    val showHeaderEdge by remember {
        derivedStateOf {
            (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) && hasEntries
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        PritaBexScreenHeader(
            stringResource(R.string.remote_files_title),
            Modifier.padding(horizontal = Dimens.headerHorizontal, vertical = Dimens.headerVertical),
            stringResource(
                R.string.remote_files_subtitle,
                device.deviceName ?: stringResource(R.string.remote_this_device),
            ),
        )
        BreadcrumbBar(
            device.deviceName ?: stringResource(R.string.remote_device),
            state.crumbs,
            onBack,
            showHeaderEdge,
        )
        // With no crumbs the device root is empty, which shows the no-files text. Inside a folder,
        // the empty-folder text is shown instead.
        if (state.entries.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = if (state.crumbs.isEmpty()) {
                            stringResource(R.string.remote_no_files)
                        } else {
                            stringResource(R.string.remote_empty_folder)
                        },
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Returns from the whole composable, so the list below is never emitted for an empty
            // folder.
            return
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // `DeviceListBuilder` takes its callbacks in a different order from this function's
            // parameters, with download before open, and the builder it returns is applied to the
            // list scope.
            DeviceListBuilder(state, onEntryClick, activePath, onDownload, onOpen, onCancel, onShare)(this)
        }
    }
}

/**
 * The file name and key locate the stored help-card flag. Renaming either means the stored choice
 * is no longer found, and the card starts collapsed again.
 */
private const val PREFS_NAME = "pritabex_ui_preferences"
private const val KEY_REMOTE_HELP_EXPANDED = "remote_help_expanded"

/** The screen's composables as the first commit's pieces call them, on this file's content. */
object RemoteFilesUi {
    /** The open folder; the Java content passes its callbacks in this order. */
    @JvmStatic
    @Composable
    fun fileListContent(
        state: FileList,
        activePath: String?,
        onCancel: () -> Unit,
        onEntryClick: (BrowseEntry) -> Unit,
        onBack: () -> Unit,
        onOpen: (BrowseEntry) -> Unit,
        onShare: (BrowseEntry) -> Unit,
        onDownload: (BrowseEntry) -> Unit,
    ) = FileListContent(state, activePath, onCancel, onEntryClick, onBack, onOpen, onDownload = onDownload, onShare = onShare)

    /**
     * A plain pass-through, so this row and the one drawn into a given composer use the same
     * `DeviceRow`.
     */
    @Composable
    fun deviceRow(device: RemoteDeviceInfo, onClick: (() -> Unit)?, modifier: Modifier = Modifier) =
        DeviceRow(device, onClick, modifier)

    /** [deviceRow] drawn into [composer], as `RemoteFilesLambda` (a plain function of the composer) calls it. */
    fun deviceRow(device: RemoteDeviceInfo, onClick: (() -> Unit)?, composer: Composer, changed: Int) {
        // Relies on a composable lambda also being a function of `(Composer, Int)` at runtime,
        // which is the same fact `asItemContent` uses. The caller's composer and change flags are
        // passed straight through.
        val row: @Composable () -> Unit = { DeviceRow(device, onClick) }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(composer, changed)
    }

    /**
     * The expanded flag and callback are forwarded under the names `showConnectionBanner` and
     * `onRetryDiscovery`.
     */
    @Composable
    fun remoteBrowseSetupCard(expanded: Boolean, onRetry: (Boolean) -> Unit, modifier: Modifier) =
        app.ui.remotefiles.remoteBrowseSetupCard(showConnectionBanner = expanded, onRetryDiscovery = onRetry, modifier = modifier)

    /**
     * `remoteSetupExpanded` becomes the help item's expanded flag, and `onRetry` becomes its
     * toggle callback, so it receives the new expanded value.
     */
    @JvmStatic
    @Composable
    fun deviceListContent(
        devices: List<RemoteDeviceInfo>,
        remoteSetupExpanded: Boolean,
        onRetry: (Boolean) -> Unit,
        onOpenDevice: (RemoteDeviceInfo) -> Unit,
    ) = DeviceListContent(devices, remoteSetupExpanded, onRetry, onOpenDevice)

    /** The device chip and path of the open folder, with the back button and the header edge. */
    @JvmStatic
    @Composable
    fun breadcrumbBar(deviceLabel: String, breadcrumbs: List<Crumb>, onBack: () -> Unit, showHeaderEdge: Boolean) =
        BreadcrumbBar(deviceLabel, breadcrumbs, onBack, showHeaderEdge)
}

/**
 * A device list's rows as the first commit's `RemoteFilesLambda` draws them: mode 0 browsable rows
 * (always clickable), mode 1 the others (clickable only while online and not revoked).
 */
private fun deviceItems(mode: Int, devices: List<RemoteDeviceInfo>, onDeviceClick: (RemoteDeviceInfo) -> Unit): @Composable LazyItemScope.(Int) -> Unit =
    composableLambdaInstance(802480018, true, RemoteFilesLambda(mode, devices, onDeviceClick)).asItemContent()

// A composable lambda is every FunctionN at once; Kotlin's checked cast to a function type counts the
// first arity it implements (2), so the item shape (4) is reached by an unchecked cast.
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asItemContent(): T = this as T
