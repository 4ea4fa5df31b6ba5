package app.analytics.log

import com.pritabex.app.service.ShareReceiverActivity
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to a receiver's member that takes no argument, selected by [dispatchId].
 * Dispatch 2 is the share screen's cancel: it closes the activity.
 */
class AdaptedFunction(receiver: Any?, @JvmField val dispatchId: Int) :
    FunctionReferenceImpl(0, receiver, ShareReceiverActivity::class.java, "finish", "finish()V", 0),
    Function0<Any?> {

    override fun invoke(): Any? {
        return when (dispatchId) {
            2 -> (receiver as ShareReceiverActivity).finish()
            else -> Unit
        }
    }
}
