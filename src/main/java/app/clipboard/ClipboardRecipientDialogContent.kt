/*
 * Draws the body of a dialog for picking which cached devices receive clipboard content, and shows
 * delivery progress for each device and for the send as a whole. The constructor takes everything
 * to display, and invoke() only reads it, so a tap only calls onToggle; the new check state
 * appears only when a fresh selectedDeviceIds arrives on a later composition. Every row is
 * disabled while isLocked is true or once sendStatus is Delivered. Under the list, one footer line
 * is picked from note, sendStatus, anyOffline and pendingDevices, and a non-blank note takes
 * precedence over the rest.
 */
package app.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.DeliveryStatus
import app.auth.ErrorMessages
import app.ui.compose.PlatformLabels

/**
 * Holds no mutable state of its own; deviceNames and deviceStatuses are both keyed by deviceId,
 * and deviceNames entries take precedence over the name stored on the device.
 */
internal class ClipboardRecipientDialogContent(
    private val items: List<CachedDevice>,
    private val showPlainFallback: Boolean,
    private val note: String?,
    private val sendStatus: DeliveryStatus,
    private val anyOffline: Boolean,
    private val pendingDevices: ArrayList<CachedDevice>,
    private val deviceNames: Map<String, String>,
    private val selectedDeviceIds: Set<String>,
    private val isLocked: Boolean,
    private val onToggle: (CachedDevice) -> Unit,
    private val deviceStatuses: Map<String, DeliveryStatus>
) {
    @Composable
    operator fun invoke() {
        // With no items, only this message appears, so note and sendStatus are not shown at all in
        // that case.
        if (items.isEmpty()) {
            Text(text = stringResource(R.string.clipboard_no_ready_devices))
        } else {
            // The 360 dp cap plus vertical scrolling keeps long device lists inside a bounded area
            // instead of growing the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                if (showPlainFallback) {
                    Text(
                        text = stringResource(R.string.clipboard_plain_fallback_prepared),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                for (device in items) {
                    val deviceId = device.deviceId
                    // Check state comes from id membership, so two items with the same deviceId
                    // would be checked and toggled together.
                    val isChecked = selectedDeviceIds.contains(deviceId)
                    // The whole row carries the toggle and the Checkbox below passes a null
                    // onCheckedChange, so a tap anywhere in the row calls onToggle once and
                    // accessibility sees a single checkbox element.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = isChecked,
                                enabled = !isLocked && sendStatus != DeliveryStatus.Delivered,
                                role = Role.Checkbox,
                                onValueChange = { onToggle(device) }
                            )
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Its enabled condition repeats the row's, so the box never looks active
                        // while the row ignores taps.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = null,
                            enabled = !isLocked && sendStatus != DeliveryStatus.Delivered
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1.0F)) {
                            // Name lookup falls back in order: the deviceNames entry, then the
                            // cached deviceName, then the generic unknown-device string.
                            val displayName = deviceNames[device.deviceId]
                                ?: device.deviceName
                                ?: stringResource(R.string.devices_unknown_device)
                            Text(text = displayName)
                            // Both parts are always present, so the line is always the platform
                            // label and the online or offline label joined by a middle dot.
                            val details = listOfNotNull(
                                stringResource(PlatformLabels.platformLabelRes(device.platform)),
                                if (device.isOnline) {
                                    stringResource(R.string.clipboard_device_status_online)
                                } else {
                                    stringResource(R.string.clipboard_device_status_offline)
                                }
                            ).joinToString(" \u00b7 ")
                            Text(
                                text = details,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // A device that is still being sent to shows no state line
                            var status = deviceStatuses[device.deviceId]
                            // A device with no entry in deviceStatuses is treated the same way and
                            // gets no state line.
                            if (status == null || status == DeliveryStatus.Sending) {
                                status = null
                            }
                            if (status != null) {
                                val statusText = when (status) {
                                    DeliveryStatus.Delivered ->
                                        stringResource(R.string.clipboard_device_state_delivered)

                                    // Pending text depends on the device's own online flag, so an
                                    // offline device is told apart from one that is online but has
                                    // not yet confirmed.
                                    DeliveryStatus.Pending -> if (!device.isOnline) {
                                        stringResource(R.string.clipboard_device_state_pending_offline)
                                    } else {
                                        stringResource(R.string.clipboard_device_state_pending)
                                    }

                                    // Unconfirmed and Failed share this text but not a colour:
                                    // below, Failed gets the error colour while Unconfirmed falls
                                    // through to onSurfaceVariant.
                                    DeliveryStatus.Unconfirmed, DeliveryStatus.Failed ->
                                        stringResource(R.string.clipboard_device_state_failed)

                                    else -> when (status) {
                                        DeliveryStatus.Delivered -> "Delivered"
                                        DeliveryStatus.Pending -> "Pending"
                                        DeliveryStatus.Unconfirmed -> "Unconfirmed"
                                        DeliveryStatus.Failed -> "Failed"
                                        else -> ""
                                    }
                                }
                                val statusColor = when (status) {
                                    DeliveryStatus.Delivered -> MaterialTheme.colorScheme.primary
                                    DeliveryStatus.Failed -> MaterialTheme.colorScheme.error
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                }
                                Text(
                                    text = statusText,
                                    color = statusColor,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
                // Shown under every non-empty list, whatever the send state.
                Text(
                    text = stringResource(R.string.clipboard_choices_remembered),
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                val note = this@ClipboardRecipientDialogContent.note
                // An error note wins over the overall send state
                val text = if (!note.isNullOrBlank()) {
                    // If cleanMessage yields null, the raw note is shown unchanged.
                    ErrorMessages.cleanMessage(note) ?: note
                } else if (sendStatus == DeliveryStatus.Pending && anyOffline && pendingDevices.size == 1) {
                    val pendingName = deviceNames[pendingDevices.single().deviceId]
                        ?: pendingDevices.single().deviceName
                    // Same fallback as the row names, except it skips straight to the
                    // unknown-device string when neither name exists.
                    val shownName = pendingName ?: stringResource(R.string.devices_unknown_device)
                    stringResource(R.string.clipboard_pending_offline_device, shownName)
                } else if (sendStatus == DeliveryStatus.Pending && anyOffline) {
                    // The pending count fills the string, e.g. three pending devices with at least
                    // one offline pass 3; an empty pendingDevices list would still land here and
                    // pass 0.
                    stringResource(R.string.clipboard_pending_offline_devices, pendingDevices.size)
                } else if (sendStatus == DeliveryStatus.Pending) {
                    // Reached only when nothing is offline, so the text just awaits confirmation.
                    stringResource(R.string.clipboard_pending_delivery_confirmation)
                } else if (sendStatus == DeliveryStatus.Delivered) {
                    stringResource(R.string.clipboard_sent_selected)
                } else if (sendStatus == DeliveryStatus.Sending) {
                    stringResource(R.string.transfer_actions_sending)
                } else if (sendStatus == DeliveryStatus.Failed || sendStatus == DeliveryStatus.Unconfirmed) {
                    // Failed and Unconfirmed share the unconfirmed wording; any other status falls
                    // to the empty string and the footer is skipped.
                    stringResource(R.string.clipboard_delivery_unconfirmed)
                } else {
                    ""
                }
                // A blank result, including the empty fallback above, draws no footer line.
                if (!text.isBlank()) {
                    val bodySmall2 = MaterialTheme.typography.bodySmall
                    // Colour rules: a note or Failed gives error, Delivered and Pending give
                    // primary, and everything else, such as Sending or Unconfirmed, gives
                    // onSurfaceVariant; for example an Unconfirmed send with no note shows the
                    // unconfirmed text in onSurfaceVariant.
                    val textColor = if (!note.isNullOrBlank() || sendStatus == DeliveryStatus.Failed) {
                        MaterialTheme.colorScheme.error
                    } else if (sendStatus != DeliveryStatus.Delivered && sendStatus != DeliveryStatus.Pending) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    Text(
                        text = text,
                        modifier = Modifier.padding(top = 12.dp),
                        color = textColor,
                        style = bodySmall2
                    )
                }
            }
        }
    }
}
