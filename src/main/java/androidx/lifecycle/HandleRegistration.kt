package androidx.lifecycle

/** Connects one [q0_2] handle to a saved-state registry under the key [b]. */
class r0_2(key: String, handle: q0_2) : u, AutoCloseable {

    @JvmField
    var d = false

    @JvmField
    val b: String = key

    @JvmField
    val c: q0_2 = handle

    override fun close() {}

    /** Attach saved values; a handle can be attached once at a time. */
    fun f(lifecycle: p_2, registry: x1.e_2) {
        // Attaching again while attached throws; ON_DESTROY resets d so the handle can be attached
        // again.
        check(!d) { "Already attached to lifecycleOwner" }
        d = true
        lifecycle.a(this)
        val provider = c.b.e as d.f_2
        registry.c(b, provider)
    }

    /** Stop observing the owner after destruction. */
    override fun onStateChanged(source: w_2, event: n_2) {
        // Other events are ignored.
        if (event == n_2.ON_DESTROY) {
            d = false
            source.lifecycle.b(this)
        }
    }
}
