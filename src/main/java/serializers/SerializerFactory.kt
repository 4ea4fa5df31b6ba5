/*
 * Wraps serializer constructors in plain top-level functions.
 */
package serializers

import serialization.a_2
import j8.d_2
import j8.k1_2
import j8.x0_2
import kotlin.reflect.KClass

fun <T : Any> classSerializer(
    kClass: KClass<T>,
    elementSerializer: a_2
): k1_2<T> =
    k1_2(kClass,elementSerializer)

fun <E> listSerializer(
    elementSerializer: a_2
): d_2<List<E>> =
    d_2<List<E>>(elementSerializer,0)

/**
 * Returns the receiver itself when e().c() is true, otherwise wraps it in x0_2.
 */
fun a_2.nullableSerializer(): a_2 =
    if (this.e().c()) this else x0_2(this)
