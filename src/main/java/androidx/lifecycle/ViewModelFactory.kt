/*
 * Returns a new v0_2 for every request, ignoring both arguments.
 */
package androidx.lifecycle

import kotlin.reflect.KClass

class s0_2 : c1_2 {
    @Suppress("UNCHECKED_CAST")
    override fun <T : a1_2> create(modelClass: KClass<T>, extras: n1.c_2): T =
        v0_2() as T
}
