/*
 * Turns polymorphic serializer lookups that may return null into required lookups, throwing the
 * library's subtype-not-registered error when no serializer matches.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.internal.throwSubtypeNotRegistered

object SerializationUtils {

    @JvmStatic
    fun <T : Any> AbstractPolymorphicSerializer<T>.requireDeserializer(decoder: CompositeDecoder, klass: String?): DeserializationStrategy<T> {
        // Looks up by the class name read from input; a null or unregistered name reaches the
        // throw, which reports it against baseClass.
        return findPolymorphicSerializerOrNull(decoder, klass)
            ?: throwSubtypeNotRegistered(klass, baseClass)
    }

    @JvmStatic
    fun <T : Any> AbstractPolymorphicSerializer<T>.requireSerializer(encoder: Encoder, value: T): SerializationStrategy<T> {
        // Here the lookup uses the value's runtime class rather than a name.
        return findPolymorphicSerializerOrNull(encoder, value)
            ?: throwSubtypeNotRegistered(value::class, baseClass)
    }
}
