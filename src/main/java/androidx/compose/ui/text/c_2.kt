package androidx.compose.ui.text

import android.util.Log

/**
 * The completion that ManualTransferSuspendAction's device-link withdrawal (case 5) hands to
 * tasks.RequestRunner, selected by [kind]; kind 29 logs the request's status once it is known.
 */
class c_2(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            29 -> Log.i("DeviceLink", "withdrawn device link request now $result")
            else -> error("unknown completion $kind")
        }
    }
}
