package app.ui.compose

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.ViewModel
import app.clipboard.ContextAction
import app.transfer.DispatchAction
import app.transfer.ListCallback
import app.ui.components.PritaBexStatusKind
import app.ui.savedclips.SavedClipAction
import app.ui.savedclips.SavedClipItem
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import app.ui.theme.AppColors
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Device row variant. rosterState must hold a List of CachedDevice, which is used to find
     * duplicate names. forwardingState must hold a Set of device ids, which is read for every
     * device except the current one.
     */
    constructor(items: List<*>, viewModel: DeviceViewModel, rosterState: State<*>, forwardingState: State<*>) :
        this(0, items, viewModel, rosterState, forwardingState)

    /**
     * Saved clip variant. The Context is kept in extra and cast back in the else branch, and any
     * variant other than 0 takes that branch.
     */
    constructor(items: List<*>, viewModel: SavedClipsViewModel, context: Context, uiState: State<*>) :
        this(1, items, viewModel, uiState, context)

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        when (variant) {
            0 -> {
                val deviceViewModel = viewModel as DeviceViewModel
                // When the low bits of changed are 0, the change state of scope is unknown, so the
                // composer is asked: 4 means changed, 2 means unchanged.
                var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
                // The same check for index in the next bit field: 32 means changed, 16 means
                // unchanged.
                if ((changed and 0x30) == 0) {
                    dirty = dirty or if (composer.changed(index)) 32 else 16
                }
                // The body runs unless the dirty bits mark the inputs as unchanged. A skipped call
                // must reach skipToGroupEnd so the group structure stays balanced.
                if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                    }
                    // index must be within items, and items must hold CachedDevice here, or the
                    // lookup or the cast throws.
                    val device = items[index] as CachedDevice
                    composer.startReplaceGroup(-1178562565)
                    val roster = state.value as List<*>
                    // A null or blank name such as "  " becomes "Unknown Device". The same rule is
                    // applied to every roster entry below, so all such devices compare as equal.
                    val deviceName = device.deviceName?.takeIf { !it.isBlank() } ?: "Unknown Device"
                    // Devices sharing this display name get an id suffix to tell them apart
                    val sameNameCount = roster.count { other ->
                        val otherName = (other as CachedDevice).deviceName?.takeIf { !it.isBlank() } ?: "Unknown Device"
                        // Names match ignoring case, so "Tablet" and "tablet" are counted
                        // together.
                        otherName.equals(deviceName, ignoreCase = true)
                    }
                    // The suffix appears only when at least two roster entries share the name.
                    // takeLast(6) on a shorter id returns the whole id, so "ab12" stays "ab12".
                    val idSuffix = if (sameNameCount > 1) device.deviceId.takeLast(6) else null
                    // Revoked is checked first, so a revoked device shows "Revoked" even when it
                    // is also online.
                    val statusText = if (device.isRevoked) "Revoked" else if (device.isOnline) "Online" else "Unavailable"
                    val switchState = if (device.isRevoked) PritaBexStatusKind.Error else if (device.isOnline) PritaBexStatusKind.Connected else PritaBexStatusKind.Info
                    val enabled = !device.isRevoked
                    // The current device and revoked devices are never removable.
                    val removable = !device.isCurrentDevice && !device.isRevoked
                    val deviceItemState = DeviceItemState(deviceName, idSuffix, statusText, switchState, enabled, removable)
                    // The current device uses its own clipboardEnabled flag. Other devices are
                    // looked up by id in the forwarding set instead.
                    val forwardingToDevice = if (device.isCurrentDevice) {
                        device.clipboardEnabled
                    } else {
                        ((extra as State<*>).value as Set<*>).contains(device.deviceId)
                    }
                    composer.startReplaceGroup(-730741627)
                    // The callback is rebuilt only when the view model instance or the device
                    // changes, so unchanged rows keep the same lambda instance across
                    // recompositions.
                    val toggleChanged = composer.changedInstance(deviceViewModel) or composer.changed(device)
                    var rememberedToggle = composer.rememberedValue()
                    if (toggleChanged || rememberedToggle === Composer.Empty) {
                        rememberedToggle = ListCallback(2, deviceViewModel, device)
                        composer.updateRememberedValue(rememberedToggle)
                    }
                    val onToggle = rememberedToggle as Function1<*, *>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-730739020)
                    val clickChanged = composer.changedInstance(deviceViewModel) or composer.changed(device)
                    var rememberedClick = composer.rememberedValue()
                    if (clickChanged || rememberedClick === Composer.Empty) {
                        rememberedClick = DispatchAction(4, deviceViewModel, device)
                        composer.updateRememberedValue(rememberedClick)
                    }
                    val onClick = rememberedClick as Function0<*>
                    composer.endReplaceGroup()
                    // This closes the replace group opened before the roster read. Groups must
                    // close in the reverse order they were opened.
                    DeviceCards.DeviceCard(device, deviceItemState, forwardingToDevice, onToggle, onClick, composer, 0)
                    composer.endReplaceGroup()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // extra holds the Context passed by the saved clip constructor.
                val context = extra as Context
                val clipsViewModel = viewModel as SavedClipsViewModel
                var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
                if ((changed and 0x30) == 0) {
                    dirty = dirty or if (composer.changed(index)) 32 else 16
                }
                if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                    }
                    val savedClip = items[index] as SavedClip
                    composer.startReplaceGroup(1862139198)
                    // The lookup uses the clip id. A clip with no entry in revealed yields null,
                    // and SavedClipItem receives that null as it is.
                    val revealedText = (state.value as SavedClipsUiState).revealed.get(savedClip.id) as String?
                    composer.startReplaceGroup(-1325389966)
                    val changed0 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered0 = composer.rememberedValue()
                    if (changed0 || remembered0 === Composer.Empty) {
                        // The six SavedClipAction callbacks differ only in their last argument.
                        // Each one has its own replace group, so its remembered slot stays in a
                        // fixed position.
                        remembered0 = SavedClipAction(clipsViewModel, savedClip, 0)
                        composer.updateRememberedValue(remembered0)
                    }
                    val action0 = remembered0 as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325399182)
                    // This action also depends on context, so a new Context rebuilds only this
                    // callback.
                    val contextChanged = composer.changedInstance(clipsViewModel) or composer.changed(savedClip) or composer.changedInstance(context)
                    var rememberedContextAction = composer.rememberedValue()
                    if (contextChanged || rememberedContextAction === Composer.Empty) {
                        rememberedContextAction = ContextAction(clipsViewModel, savedClip, context, 2)
                        composer.updateRememberedValue(rememberedContextAction)
                    }
                    val contextAction = rememberedContextAction as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325387628)
                    val changed1 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered1 = composer.rememberedValue()
                    if (changed1 || remembered1 === Composer.Empty) {
                        remembered1 = SavedClipAction(clipsViewModel, savedClip, 1)
                        composer.updateRememberedValue(remembered1)
                    }
                    val action1 = remembered1 as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325385291)
                    val changed2 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered2 = composer.rememberedValue()
                    if (changed2 || remembered2 === Composer.Empty) {
                        remembered2 = SavedClipAction(clipsViewModel, savedClip, 2)
                        composer.updateRememberedValue(remembered2)
                    }
                    val action2 = remembered2 as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325382926)
                    val changed3 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered3 = composer.rememberedValue()
                    if (changed3 || remembered3 === Composer.Empty) {
                        remembered3 = SavedClipAction(clipsViewModel, savedClip, 3)
                        composer.updateRememberedValue(remembered3)
                    }
                    val action3 = remembered3 as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325380324)
                    val changed4 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered4 = composer.rememberedValue()
                    if (changed4 || remembered4 === Composer.Empty) {
                        remembered4 = SavedClipAction(clipsViewModel, savedClip, 4)
                        composer.updateRememberedValue(remembered4)
                    }
                    val action4 = remembered4 as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1325377669)
                    val changed5 = composer.changedInstance(clipsViewModel) or composer.changed(savedClip)
                    var remembered5 = composer.rememberedValue()
                    if (changed5 || remembered5 === Composer.Empty) {
                        remembered5 = SavedClipAction(clipsViewModel, savedClip, 5)
                        composer.updateRememberedValue(remembered5)
                    }
                    val action5 = remembered5 as Function0<*>
                    composer.endReplaceGroup()
                    SavedClipItem(savedClip, revealedText, action0, contextAction, action1, action2, action3, action4, action5, composer, 0)
                    // The divider is drawn after every clip item. Its color is read from
                    // LocalAppColors.
                    HorizontalDivider(null, 0f, (composer.consume(LocalAppColors) as AppColors).divider, composer, 0, 3)
                    composer.endReplaceGroup()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
