package androidx.compose.foundation.lazy

import java.io.OutputStream
import kotlin.jvm.internal.Ref

/**
 * The first commit's no-argument action over three captured values; [kind] selects what it does.
 * Kind 26 (`DispatchWrapper.onActivityResult`, run under the owner's lock) opens the output
 * stream for the picked document [third] through [second] and leaves it in the ref [first].
 * Kind 11 (ManualTransferSyncCoroutine case 2) lifts the local state's owner block for a matching
 * token: [DeferredTask] kind 11 does it.
 */
class g_2(private val first: Any?, private val second: Any?, private val third: Any?, private val kind: Int) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        26 -> {
            (first as Ref.ObjectRef<OutputStream?>).element = (second as (Any?) -> Any?).invoke(third) as OutputStream?
            Unit
        }
        11 -> DeferredTask(first, second, third, 11).invoke()
        else -> throw IllegalArgumentException("No case $kind")
    }
}
