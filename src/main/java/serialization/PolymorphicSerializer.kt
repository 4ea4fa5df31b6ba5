/*
 * Serializer keyed by a base class, whose descriptor is built lazily on first access.
 */
package serialization

import descriptors.TypeDescriptor
import app.trust.CaseFunction0
import kotlin.LazyThreadSafetyMode
import kotlin.reflect.KClass
import serializers.PolymorphicSerializerBase

class PolymorphicSerializer(public val baseClass: KClass<*>) : PolymorphicSerializerBase() {
    val _annotations: List<Annotation> = emptyList()
    /**
     * PUBLICATION mode may run the initializer on several threads at once, but every reader sees
     * the first stored result.
     */
    val descriptorLazy: Lazy<Any?> = lazy(LazyThreadSafetyMode.PUBLICATION, CaseFunction0(this, 14))

    override val descriptor: TypeDescriptor
        get() = descriptorLazy.value as TypeDescriptor

    override fun toString(): String =
        "kotlinx.serialization.PolymorphicSerializer(baseClass: $baseClass)"
}
