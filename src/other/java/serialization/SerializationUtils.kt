package serialization

import Sc.a_2
import Sc.h_2
import Vc.c_2
import Vc.f_2
import Wc.b_2

object SerializationUtils {

    @JvmStatic
    fun <T : Any> b_2<T>.requireDeserializer(decoder: c_2, klass: String?): a_2<T> {
        return c(decoder, klass)
            ?: Wc.c_2.a(klass, e())
    }

    @JvmStatic
    fun <T : Any> b_2<T>.requireSerializer(encoder: f_2, value: T): h_2<T> {
        return d(encoder, value)
            ?: Wc.c_2.b(value::class, e())
    }
}
