package androidx.compose.animation.core

import app.ui.compose.DeviceViewModel
import com.pritabex.app.data.repository.DeviceLinkResult

/**
 * The merged one-argument callbacks under this name, with their two captured values. Kind 27
 * shows a device link created for the devices screen ([DeviceViewModel.createDeviceLink]): the
 * link's response becomes the screen's dialog, and the link is handed back.
 */
class f_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (kind) {
        27 -> {
            val link = second as DeviceLinkResult
            (first as DeviceViewModel).deviceLink.value = link.response
            link
        }
        // Kind 18 (ManualTransferE2eCoroutine variant 2): the inbox file [second] of the files
        // repository [first] was downloaded to the argument; its file-ready notice shows.
        18 -> (first as com.pritabex.app.data.repository.FileRepository).notifier.showFileReady(second as String, argument as java.io.File)
        else -> throw IllegalArgumentException("f_2 kind $kind")
    }
}
