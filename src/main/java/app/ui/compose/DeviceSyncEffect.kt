package app.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ui.remotefiles.RemoteFilesUiState
import com.pritabex.app.data.model.PendingJoinRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Effect body copying state into two targets: [variant] 0 selects the first pending join request
 * when its id changed, [variant] 1 takes the device list and browse target of the remote files state.
 */
@Suppress("UNCHECKED_CAST")
class DeviceSyncEffect(
    val source: State<*>,
    val firstTarget: MutableState<Any?>,
    val secondTarget: MutableState<Any?>,
    continuation: Continuation<*>?,
    val variant: Int,
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * The copy keeps variant, so the fresh coroutine runs the same branch.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (variant) {
            0 -> DeviceSyncEffect(source, firstTarget, secondTarget, completion, 0)
            else -> DeviceSyncEffect(source, firstTarget, secondTarget, completion, 1)
        }
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        val completion = continuation as Continuation<*>
        return when (variant) {
            0 -> (create(scope, completion) as DeviceSyncEffect).invokeSuspend(Unit)
            else -> (create(scope, completion) as DeviceSyncEffect).invokeSuspend(Unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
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
                return Unit
            }
            else -> {
                // Any state other than DeviceList leaves both targets unchanged.
                if (source.value is RemoteFilesUiState.DeviceList) {
                    val devices = (source.value as RemoteFilesUiState.DeviceList).devices
                    firstTarget.value = devices
                    val browseTarget = (source.value as RemoteFilesUiState).browseTarget()
                    secondTarget.value = browseTarget
                }
                return Unit
            }
        }
    }
}
