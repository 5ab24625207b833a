// Stand-in for the parser calls the unserved rxhttp compiler would have generated for this app:
// toResponse<T>(), from the app's ResponseParse (its {ret, desc, info} envelope), with T's full generic type
// taken from the call site.
package rxhttp.wrapper.param

import com.sydanor.app.lib.http.parse.ResponseParse
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import rxhttp.IAwait
import rxhttp.wrapper.entity.ParameterizedTypeImpl

inline fun <reified T> RxHttp.toResponse(): IAwait<T> =
    toAwait(ResponseParse<T>(javaTypeOf(typeOf<T>())))

/** T as a Java type for the JSON converter: classes boxed, generic arguments kept (List<RoomPo>). */
@PublishedApi
internal fun javaTypeOf(type: KType): Type {
    val raw = (type.classifier as? KClass<*>)?.javaObjectType ?: error("no class for $type")
    if (type.arguments.isEmpty()) return raw
    val arguments = type.arguments.map { it.type?.let(::javaTypeOf) ?: Any::class.java }
    return ParameterizedTypeImpl.get(raw, *arguments.toTypedArray())
}
