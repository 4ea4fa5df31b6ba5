package app.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ui.remotefiles.DeviceList
import com.pritabex.app.data.model.PendingJoinRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Effect body copying state into two targets: [variant] 0 selects the first pending join request
 * when its id changed, [variant] 1 takes the device list and browse target of the remote files state.
 */
class DeviceSyncEffect(
    val source: State<*>,
    val firstTarget: MutableState<Any?>,
    val secondTarget: MutableState<Any?>,
    val variant: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> {
                val pendingJoinRequestFirstOrNull = (source.value as List<*>).firstOrNull() as PendingJoinRequest?
                if (pendingJoinRequestFirstOrNull != null) {
                    // Both targets change only when the first request id differs from firstTarget.
                    // An empty list, or the same id emitted again, leaves both untouched.
                    if (firstTarget.value as String? != pendingJoinRequestFirstOrNull.joinRequestId) {
                        firstTarget.value = pendingJoinRequestFirstOrNull.joinRequestId
                        secondTarget.value = pendingJoinRequestFirstOrNull
                    }
                }
                return
            }
            else -> {
                // Any state other than DeviceList leaves both targets unchanged.
                if (source.value is DeviceList) {
                    val devices = (source.value as DeviceList).devices
                    firstTarget.value = devices
                    val browseTarget = (source.value as DeviceList).provideResult()
                    secondTarget.value = browseTarget
                }
                return
            }
        }
    }
}
