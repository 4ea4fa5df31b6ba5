package androidx.lifecycle

/** Saved values of one owner; [b] is built from the initial state. */
class q0_2(initialState: Map<String, Any?> = emptyMap()) {
    @JvmField
    val a = LinkedHashMap<String, Any?>()

    @JvmField
    val b = a4.c_2(initialState)
}
