/*
 * Ties the held context to lifecycle [b]: on construction, and on each state change, a DESTROYED
 * state hands the context to w7.d0.c.
 */
package androidx.lifecycle

import kotlin.coroutines.CoroutineContext

/** Cancels a caller-owned scope after its controlling lifecycle object is destroyed. */
class r_2(
    lifecycle: p_2,
    coroutineContext: CoroutineContext,
) : u, w7.z {
    @JvmField
    val b: p_2 = lifecycle

    @JvmField
    val c: CoroutineContext = coroutineContext

    init {
        if ((lifecycle as y_2).d == o_2.DESTROYED) {
            w7.d0.c(coroutineContext, null)
        }
    }

    override val coroutineContext: CoroutineContext
        get() = c

    override fun onStateChanged(source: w_2, event: n_2) {
        val lifecycle = b
        // The <= check uses enum order, so any state ordered at or before DESTROYED takes this
        // path.
        if ((lifecycle as y_2).d <= o_2.DESTROYED) {
            lifecycle.b(this)
            w7.d0.c(c, null)
        }
    }
}
