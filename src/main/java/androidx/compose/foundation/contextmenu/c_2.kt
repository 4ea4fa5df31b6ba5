package androidx.compose.foundation.contextmenu

import app.trust.DeviceGrantStore
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant

/**
 * The first commit's one-argument callback that carries [captured]; [kind] selects what it does
 * with the argument it is handed. Kind 8 (ClipboardGrantTask mode 1, through
 * ContactGrantRepository.updateScope) drops the prepared grant [captured] from the grant store:
 * the store must still hold that grant, and is cleared.
 */
class c_2(private val captured: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (kind) {
        8 -> (argument as DeviceGrantStore).requireMatches(captured as PreparedContactDeviceGrant)
        else -> throw IllegalArgumentException("No case $kind")
    }
}
