/*
 * Draws the devices screen from DeviceViewModel's state flows: the device list, pending join
 * requests, the forwarding set, a device link dialog and a join-request dialog. The entry collects
 * every flow first. Two LaunchedEffects then keep the remembered selectedRequest in step with the
 * pending list and the approving id, and a third shows each status message in a snackbar.
 * selectedRequest is shared by those effects, the scaffold content and the dialog at the bottom,
 * which reads it on each composition. Answering a request calls respondToJoinRequest, and the
 * Allow and Deny buttons stay disabled while approvingRequestId is set.
 */
package app.ui.compose

import app.clipboard.ActionSuspendLambda
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.auth.PairingFingerprints.safeFingerprint
import app.qr.QrCode
import app.ui.components.DialogScrollBody
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.PendingJoinRequest

/** The devices screen (its entry is `DeviceCards()`), with its request card and device card. */
object DeviceCards {
    @Composable
    operator fun invoke(viewModel: DeviceViewModel = hiltViewModel()) {
        val devices = viewModel.devices.collectAsState()
        val pendingRequests = viewModel.pendingJoinRequests.collectAsState()
        val isRefreshing = viewModel.isBusy.collectAsState()
        val forwarding = viewModel.forwarding.collectAsState()
        val deviceLink by viewModel.deviceLink.collectAsState()
        val message by viewModel.statusMessage.collectAsState()
        val approving by viewModel.approvingRequestId.collectAsState()
        // Both hold Any?, but the dialog below casts selectedRequest to PendingJoinRequest?, so
        // whatever writes it must store a PendingJoinRequest or null, or the cast throws during
        // composition.
        val shownRequestId = remember { mutableStateOf<Any?>(null) }
        val selectedRequest = remember { mutableStateOf<Any?>(null) }
        // A newly arrived first request opens its dialog once.
        LaunchedEffect(pendingRequests.value, block = DeviceSyncEffect(pendingRequests, shownRequestId, selectedRequest, 0))
        // The open request goes once it is no longer listed and no answer to it is under way.
        val approvingState = viewModel.approvingRequestId.collectAsState()
        LaunchedEffect(pendingRequests.value, approvingState.value) { ActionSuspendLambda(1, selectedRequest, approvingState, pendingRequests).invoke(this) }
        val snackbar = remember { SnackbarHostState() }
        // Keyed on the text. showSnackbar suspends until the snackbar goes, and then the flow is
        // reset to null, so the same text posted again later changes the key and shows again. A
        // different message arriving earlier restarts the effect: the running snackbar is
        // cancelled and its reset is skipped.
        LaunchedEffect(message) {
            message?.let {
                snackbar.showSnackbar(it)
                viewModel.statusMessage.value = null
            }
        }
        // Remembered per view model, so the floating button gets the same instance on each
        // recomposition.
        val fab = remember(viewModel) { DevicesAddFabLambda(viewModel) }
        Scaffold(floatingActionButton = { fab() }, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            DevicesScreenContent(viewModel, pendingRequests, selectedRequest, isRefreshing, devices, forwarding)(padding)
        }
        // A non-null link shows its dialog; dismissing sets the flow back to null, which removes
        // it on the next composition.
        deviceLink?.let { DeviceLinkDialog(it, viewModel::dismissDeviceLink) }
        (selectedRequest.value as PendingJoinRequest?)?.let { request ->
            val pin = remember(request) { request.joiningE2ePublicKey.safeFingerprint() }
            // Clearing selectedRequest is what hides the dialog; both buttons and an outside
            // dismiss use it.
            val close = { selectedRequest.value = null }
            // Allow passes the fingerprint as the pairing code, and Deny passes null. Both close
            // the dialog at once, even when respondToJoinRequest returns early because an answer
            // is already running or there is no current owner.
            AlertDialog(
                onDismissRequest = close,
                title = { Text(stringResource(R.string.devices_join_title)) },
                text = PendingJoinDialogLambda(request, pin, approving != null) as @Composable () -> Unit,
                confirmButton = {
                    TextButton({ viewModel.respondToJoinRequest(request, true, pin); close() }, Modifier.testTag("devices_join_allow"), enabled = approving == null) {
                        Text(stringResource(R.string.devices_join_allow))
                    }
                },
                dismissButton = {
                    TextButton({ viewModel.respondToJoinRequest(request, false, null); close() }, Modifier.testTag("devices_join_deny"), enabled = approving == null) {
                        Text(stringResource(R.string.devices_join_deny))
                    }
                },
            )
        }
    }

    /** The device link: its QR code (drawn from the auth URL), the code and the URL. */
    @Composable
    private fun DeviceLinkDialog(response: DeviceLinkResponse, onDismiss: () -> Unit) {
        // Remembered per authUrl, so the bitmap is built again only when the link's URL changes,
        // not on every recomposition.
        val qrCode = remember(response.authUrl) { QrCode.bitmap(response.authUrl, 8) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.devices_link_title)) },
            text = { DialogScrollBody { DeviceLinkQrContent(qrCode, response)(this) } },
            confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.clip_close)) } },
            modifier = Modifier.testTag("devices_link_dialog"),
        )
    }

    /** Card for the first pending join request; [more] counts the others. */
    @Composable
    fun PendingRequest(request: PendingJoinRequest, more: Int, onClick: () -> Unit) {
        // The whole card is the click target, and onClick comes from the caller.
        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clickable(onClick = onClick).testTag("devices_pending_request")) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.devices_pending_request, request.joiningDeviceName), style = MaterialTheme.typography.titleSmall)
                // The second line appears only for a positive count; with more = 0 the card shows
                // only the requesting device's name.
                if (more > 0) Text(stringResource(R.string.devices_pending_more, more), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    /** One device: platform icon, header, footer with the clipboard switch, and Remove where allowed. */
    @Composable
    fun DeviceCard(device: CachedDevice, state: DeviceItemState, checked: Boolean, onToggle: (Boolean) -> Unit, onClick: () -> Unit) {
        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("device_${device.deviceId}")) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The comparison ignores case, so "Android" or "IOS" get the phone icon; any other
                // platform value gets the computer icon.
                val icon = if (device.platform.equals("android", true) || device.platform.equals("ios", true)) Icons.Filled.PhoneAndroid else Icons.Filled.Computer
                // The current device gets the primary colour; every other device gets
                // onSurfaceVariant.
                Icon(icon, null, tint = if (device.isCurrentDevice) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                // weight(1f) gives the text column all the width left over, which keeps the Remove
                // button at the row's end.
                Column(Modifier.weight(1f)) {
                    DeviceItemHeader(state.deviceName, device, state)()
                    DeviceItemFooter(state.statusText, state, checked, onToggle, device)()
                }
                // Whether Remove shows comes only from the state's showAction. Its test tag
                // carries the device id, so each row's button can be found on its own.
                if (state.showAction) {
                    TextButton(onClick, Modifier.testTag("device_remove_${device.deviceId}"), content = DeviceComposables.deviceItemButtonContent)
                }
            }
        }
    }
}
