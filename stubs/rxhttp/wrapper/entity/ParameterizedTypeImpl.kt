// Stand-in for the unserved rxhttp library (rxhttp.wrapper.entity.ParameterizedTypeImpl): a generic type built at
// run time, e.g. ParameterizedTypeImpl[HttpResult::class.java, type], for the JSON converter. Equal types share
// one instance, so fastjson's per-type caches do not grow with every request.
package rxhttp.wrapper.entity

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class ParameterizedTypeImpl private constructor(
    private val rawType: Type,
    private val actualTypeArguments: Array<out Type>
) : ParameterizedType {

    override fun getRawType(): Type = rawType

    override fun getActualTypeArguments(): Array<Type> = arrayOf(*actualTypeArguments)

    override fun getOwnerType(): Type? = (rawType as? Class<*>)?.declaringClass

    override fun equals(other: Any?): Boolean = other is ParameterizedType &&
        rawType == other.rawType && ownerType == other.ownerType &&
        actualTypeArguments.contentEquals(other.actualTypeArguments)

    override fun hashCode(): Int = actualTypeArguments.contentHashCode() xor rawType.hashCode()

    override fun toString(): String =
        actualTypeArguments.joinToString(", ", "${rawType.typeName}<", ">") { it.typeName }

    companion object {
        private val interned = ConcurrentHashMap<ParameterizedTypeImpl, ParameterizedTypeImpl>()

        @JvmStatic
        operator fun get(rawType: Type, vararg actualTypeArguments: Type): ParameterizedTypeImpl {
            val type = ParameterizedTypeImpl(rawType, actualTypeArguments.clone())
            return interned.putIfAbsent(type, type) ?: type
        }
    }
}
