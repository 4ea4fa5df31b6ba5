/*
 * Renders one lazy-list row for either the devices list or the saved clips list; the private
 * variant is set by whichever secondary constructor is used. For a device, it derives a display
 * name, an id suffix when the name clashes with others in the roster, status text and kind, and
 * the forwarding flag. It then passes these, with remembered callbacks, to DeviceCards.DeviceCard.
 * For a clip, it looks up revealed text in the ui state and wires each SavedClipItem action to the
 * view model, the clipboard or the share sheet. Fields are untyped, so a state of the wrong shape
 * fails at the casts when the row composes.
 */
package app.ui.compose

import android.app.Activity
import android.content.Context
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import app.transfer.DispatchAction
import app.ui.components.PritaBexStatusKind
import app.ui.savedclips.SavedClipItem
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import app.ui.savedclips.copyToClipboard
import app.ui.savedclips.presentShareSheet
import app.ui.theme.LocalAppColors
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.SavedClip

/**
 * Lazy list item content: a device row of the devices list ([variant] 0)
 * or a saved clip row followed by a divider ([variant] 1).
 */
class DeviceListItemContent private constructor(
    val variant: Int,
    val items: List<*>,
    val viewModel: ViewModel,
    val state: State<*>,
    val extra: Any?,
) {

    /**
     * Variant 0: rosterState must hold a List of CachedDevice, and forwardingState, stored as
     * extra, a Set of device ids.
     */
    constructor(items: List<*>, viewModel: DeviceViewModel, rosterState: State<*>, forwardingState: State<*>) :
        this(0, items, viewModel, rosterState, forwardingState)

    /**
     * Variant 1: uiState must hold a SavedClipsUiState, and the context goes into extra for the
     * copy and share actions.
     */
    constructor(items: List<*>, viewModel: SavedClipsViewModel, context: Context, uiState: State<*>) :
        this(1, items, viewModel, uiState, context)

    /**
     * The index must lie within items, since both branches read items[index] directly.
     */
    @Composable
    operator fun invoke(index: Int) {
        when (variant) {
            0 -> {
                val deviceViewModel = viewModel as DeviceViewModel
                val device = items[index] as CachedDevice
                val roster = state.value as List<*>
                // Null or blank names fall back to "Unknown Device", as in the roster count below,
                // so all unnamed devices count as sharing one name.
                val deviceName = device.deviceName?.takeIf { !it.isBlank() } ?: "Unknown Device"
                // Devices sharing this display name get an id suffix to tell them apart
                val sameNameCount = roster.count { other ->
                    val otherName = (other as CachedDevice).deviceName?.takeIf { !it.isBlank() } ?: "Unknown Device"
                    // The count includes the device itself, so a name nobody else uses gives 1.
                    otherName.equals(deviceName, ignoreCase = true)
                }
                // Example: devices named "Pixel" and "pixel" give a count of 2, so each shows the
                // last 6 characters of its id; an id shorter than 6 is shown whole.
                val idSuffix = if (sameNameCount > 1) device.deviceId.takeLast(6) else null
                // Revoked is checked first, so a revoked device that is also online shows
                // "Revoked" and the Error kind.
                val statusText = if (device.isRevoked) "Revoked" else if (device.isOnline) "Online" else "Unavailable"
                val switchState = if (device.isRevoked) PritaBexStatusKind.Error else if (device.isOnline) PritaBexStatusKind.Connected else PritaBexStatusKind.Info
                val enabled = !device.isRevoked
                // Neither the current device nor a revoked one can be removed.
                val removable = !device.isCurrentDevice && !device.isRevoked
                val deviceItemState = DeviceItemState(deviceName, idSuffix, statusText, switchState, enabled, removable)
                // The current device reports its own clipboardEnabled flag; any other device
                // counts as forwarded-to only if its deviceId is in the set held in extra.
                val forwardingToDevice = if (device.isCurrentDevice) {
                    device.clipboardEnabled
                } else {
                    ((extra as State<*>).value as Set<*>).contains(device.deviceId)
                }
                // The callbacks are rebuilt only when the view model instance or the device
                // changes, so unchanged rows keep the same lambda instances across
                // recompositions.
                val onToggle: (Boolean) -> Unit = remember(deviceViewModel, device) { { deviceViewModel.setForwarding(device, it) } }
                // Nothing runs for the current device (DispatchAction kind 4 skips it).
                val onClick: () -> Unit = remember(deviceViewModel, device) { DispatchAction(4, deviceViewModel, device).let { action -> { action(); Unit } } }
                DeviceCards.DeviceCard(device, deviceItemState, forwardingToDevice, onToggle, onClick)
            }
            else -> {
                val context = extra as Context
                val clipsViewModel = viewModel as SavedClipsViewModel
                val savedClip = items[index] as SavedClip
                // A clip with no entry in revealed yields null, and SavedClipItem receives that
                // null as it is.
                val revealedText = (state.value as SavedClipsUiState).revealed[savedClip.id]
                SavedClipItem(
                    savedClip,
                    revealedText,
                    { clipsViewModel.requestOpen(savedClip) },
                    { clipsViewModel.requestToggleReveal(savedClip) },
                    { clipsViewModel.shareText(savedClip)?.let { copyToClipboard(context, it, savedClip.isProtected) } },
                    { clipsViewModel.requestEdit(savedClip) },
                    { clipsViewModel.shareText(savedClip)?.let { (context as? Activity)?.presentShareSheet(it) } },
                    { clipsViewModel.requestToggleProtection(savedClip) },
                    { clipsViewModel.requestDelete(savedClip) },
                )
                // Every clip row, including the last one, ends with a divider.
                HorizontalDivider(color = LocalAppColors.current.divider)
            }
        }
    }
}
