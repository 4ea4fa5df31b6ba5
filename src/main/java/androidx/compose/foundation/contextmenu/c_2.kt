package androidx.compose.foundation.contextmenu

import app.trust.DeviceGrantStore
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant

/**
 * The first commit's one-argument callback that carries [captured]; [kind] selects what it does
 * with the argument it is handed. Kind 8 (ClipboardGrantTask mode 1, through
 * ContactGrantRepository.updateScope) drops the prepared grant [captured] from the grant store:
 * the store must still hold that grant, and is cleared. Kind 11 (the clipboard details' image
 * save) opens the output stream for the picked document through the [captured] context. Kind 10
 * (the share queue's id lookup) hands the ids of the queue's unfinished work, out of the work infos
 * it is handed (none when the lookup failed), to the [captured] callback.
 */
class c_2(private val captured: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (kind) {
        8 -> (argument as DeviceGrantStore).requireMatches(captured as PreparedContactDeviceGrant)
        10 -> @Suppress("UNCHECKED_CAST") (captured as (Any?) -> Any?)(
            (argument as List<androidx.work.WorkInfo>?).orEmpty().filter { !it.state.isFinished }.map { it.id },
        )
        11 -> app.transfer.DeferredAction(27, captured, argument).invoke()
        // Kind 9 (ManualTransferE2eCoroutine variant 11): the request [captured] is recorded as the
        // published one of the snapshot handed in.
        9 -> (argument as com.pritabex.app.data.repository.SyncSnapshot).published = captured as com.pritabex.app.data.repository.SyncRequest
        else -> throw IllegalArgumentException("No case $kind")
    }
}
