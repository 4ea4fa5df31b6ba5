/*
 * Packs one of five small UI callbacks into a single no-argument function object: the integer kind
 * picks the branch, and the two untyped arguments carry the callee and its input, which are cast
 * back to their real types only when invoked.
 */
package app.transfer

import app.async.SuspendAction
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.clipboard.ClipboardStateUpdater
import app.clipboard.ContactClipboardViewModel
import app.clipboard.OwnedClipboardItem
import com.pritabex.app.contact.Contact
import com.pritabex.app.data.db.CachedDevice
import app.ui.compose.DeviceViewModel
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class DispatchAction(
    val kind: Int,
    val arg0: Any?,
    val arg1: Any?,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Every branch yields Unit whatever its callee returns, and an unknown kind does nothing.
        return when (kind) {
            0 -> {
                (arg0 as (CachedDevice) -> Any?).invoke(arg1 as CachedDevice)
                Unit
            }
            1 -> {
                (arg1 as MutableState<OwnedClipboardItem?>).value = arg0 as OwnedClipboardItem?
                Unit
            }
            // A null item is skipped; otherwise the item's owner gets a ClipboardStateUpdater
            // built from the item and true.
            2 -> {
                val ownedClipboardItem = arg0 as OwnedClipboardItem?
                if (ownedClipboardItem != null) {
                    (arg1 as ContactClipboardViewModel).updateForOwner(
                        ownedClipboardItem.owner,
                        ClipboardStateUpdater(ownedClipboardItem.item, true),
                    )
                }
                Unit
            }
            3 -> {
                (arg0 as (Contact) -> Any?).invoke(arg1 as Contact)
                Unit
            }
            4 -> {
                val deviceViewModel = arg0 as DeviceViewModel
                val cachedDevice = arg1 as CachedDevice
                // The current device is skipped, so only other devices start a SuspendAction, with
                // code 9, in the view model's scope.
                if (!cachedDevice.isCurrentDevice) {
                    deviceViewModel.viewModelScope.launch(
                        block = SuspendAction(deviceViewModel, cachedDevice, null, 9),
                    )
                }
                Unit
            }
            else -> Unit
        }
    }
}
