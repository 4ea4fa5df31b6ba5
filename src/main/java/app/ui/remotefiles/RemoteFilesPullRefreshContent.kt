/*
 * Renders the remote-files area inside a parent Box by switching on the current ResultProvider
 * state. ContentState shows a centered spinner, ErrorState shows an error panel with retry
 * actions, DeviceList shows the device list, and FileList shows the file detail, sometimes beside
 * a list pane. User actions go back to the view model (retry, openDeviceSupport, revealInBrowse)
 * or to the caller's callbacks. The function only reads the shared mutable states for setup-card
 * expansion, list entries and selection; it never assigns them itself.
 */
package app.ui.remotefiles

import android.content.Context
import app.join.ActionCallback
import app.join.asCallback
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.auth.ErrorMessages
import com.pritabex.app.R
import layout.LayoutSpec
import layout.PaneMode
import app.ui.theme.AppColors2
import app.ui.theme.AppSpacing

/**
 * Because uiState.value, downloadActionState.value and the MutableState values are read during
 * composition, a change to any of them recomposes this content.
 */
@Composable
fun BoxScope.RemoteFilesPullRefreshContent(
    viewModel: RemoteFilesViewModel,
    uiState: State<ResultProvider>,
    paneLayout: LayoutSpec?,
    remoteSetupExpanded: MutableState<Boolean>,
    onRetry: (Boolean) -> Unit,
    context: Context,
    onOpenRemoteFile: (String) -> Unit,
    downloadActionState: State<DownloadActionState?>,
    listPaneEntries: MutableState<List<RemoteFileBrowseEntry>>,
    selectedRemoteFile: MutableState<RemoteFileBrowseEntry?>,
) {
    // The state is captured once into a local so that each branch smart-casts it and works with
    // one snapshot throughout.
    when (val state = uiState.value) {
        is ContentState -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        is ErrorState -> {
            // The related device may be null, and it gates two things: the setup card below, and
            // the "Open device" button. For example, the message "BROWSE_NO_APPROVED_ROOTS: x"
            // with a non-revoked device shows the card, but the same message with a revoked device
            // or a null device does not.
            val errorDevice = state.relatedDevice
            // The setup card is offered when a trusted device has no folders approved for browsing.
            val showApprovalResend =
                errorDevice != null &&
                    !errorDevice.isRevoked &&
                    (
                        state.message.startsWith("BROWSE_NO_APPROVED_ROOTS:") ||
                            state.message.contains("no folders approved") ||
                            state.message.contains("no approved browse roots")
                        )
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Vertical scrolling lets the setup card and buttons stay reachable when the panel
                // is taller than the screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Settings icon marks the setup case, and CloudOff marks any other
                    // failure.
                    Icon(
                        if (showApprovalResend) Icons.Filled.Settings else Icons.Filled.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.outlineVariant
                    )
                    Spacer(Modifier.height(16.dp))
                    // When cleanMessage returns null, the raw message is shown unchanged. The test
                    // tag lets UI tests find the failure text.
                    val primaryMsg = ErrorMessages.cleanMessage(state.message) ?: state.message
                    Text(
                        primaryMsg,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .testTag("remote_failure_reason"),
                    )
                    if (showApprovalResend) {
                        Text(
                            text = stringResource(R.string.remote_setup_title),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(horizontal = 8.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        // The card receives only the current Boolean, so it cannot change
                        // remoteSetupExpanded through this argument.
                        RemoteFilesUi.remoteBrowseSetupCard(expanded = remoteSetupExpanded.value, onRetry = onRetry, modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The support action needs a device, so the button is omitted when
                        // relatedDevice is null.
                        if (errorDevice != null) {
                            OutlinedButton(onClick = { viewModel.openDeviceSupport(state) }) {
                                Text("Open device")
                            }
                        }
                        // The failing state is handed to retry so the view model can tell which
                        // request to repeat.
                        Button(
                            onClick = { viewModel.retry(state) },
                        ) { Text("Retry") }
                    }
                }
            }
        }
        is DeviceList -> {
            // The device list gets a snapshot of the expansion flag and an open-device callback
            // bound to this view model and state.
            RemoteFilesUi.deviceListContent(
                devices = state.devices,
                remoteSetupExpanded = remoteSetupExpanded.value,
                onRetry = onRetry,
                onOpenDevice = ActionCallback(4, viewModel, state).asCallback(),
            )
        }
        is FileList -> {
            // The detail is wrapped in a lambda so that the split layout and the single layout
            // render identical content.
            val detail: @Composable () -> Unit = {
                RemoteFilesContent(
                    detail = state,
                    viewModel = viewModel,
                    context = context,
                    onOpenRemoteFile = onOpenRemoteFile,
                    downloadActionState = downloadActionState.value,
                )
            }
            // The list pane is shown only while the selected entry belongs to the open detail.
            val showListPane =
                paneLayout?.paneMode == PaneMode.ListDetail &&
                    listPaneEntries.value.isNotEmpty() &&
                    selectedRemoteFile.value?.let { sel ->
                        val selectedItem = sel.item
                        // For example, with ListDetail mode, three entries and a selection whose
                        // item has the same credentials as currentEntry.item, the split Row is
                        // used. If either item is null, or nothing is selected, the `== true`
                        // check yields false and only the detail is shown.
                        val detailItem = state.currentEntry?.item
                        selectedItem != null && detailItem != null && selectedItem.sameCredentials(detailItem)
                    } == true
            if (showListPane) {
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The list is held between 240 and 320 dp wide and spans the full height,
                    // leaving the rest of the row for the detail.
                    LazyColumn(
                        modifier =
                            Modifier
                                .widthIn(min = 240.dp, max = 320.dp)
                                .fillMaxHeight(),
                        contentPadding = PaddingValues(AppSpacing.listPadding),
                        content = {
                            items(listPaneEntries.value) { entry ->
                                RemoteFileListRow(
                                    entry = entry,
                                    onSelect = { viewModel.revealInBrowse(entry) },
                                    downloadOperation = downloadActionState.value?.takeIf { it == entry.path },
                                )
                            }
                        },
                    )
                    // The divider visually separates the list pane from the detail.
                    VerticalDivider(color = AppColors2.divider)
                    // weight(1f) gives the detail all the width that remains after the list and
                    // divider.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        detail()
                    }
                }
            } else {
                // In every other case, including empty entries or a non-ListDetail layout, the
                // detail fills the whole box.
                detail()
            }
        }
    }
}
