package androidx.compose.animation.core

import app.ui.compose.DeviceViewModel
import com.pritabex.app.data.repository.DeviceLinkResult

/**
 * The merged callbacks under this name, with their two captured values. Kind 27 shows a device
 * link created for the devices screen ([DeviceViewModel.createDeviceLink]): the link's response
 * becomes the screen's dialog; the link is handed back.
 */
class f_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : (DeviceLinkResult) -> DeviceLinkResult? {
    override fun invoke(link: DeviceLinkResult): DeviceLinkResult? = when (kind) {
        27 -> {
            (first as DeviceViewModel).deviceLink.value = (second as DeviceLinkResult).response
            link
        }
        else -> throw IllegalArgumentException("f_2 kind $kind")
    }
}
